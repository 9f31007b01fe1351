/*
 * Lists named field types as plain enum constants; no values or behavior are attached to them.
 */
package com.veltaro.utility;

/**
 * Elenco dei tipi di campo.
 */
public enum TipiCampo {
	NomeUtente, Password, PasswordMD5, NoAstro, Authorization, Acquisto, FirstTime, Facebook_AccessToken, Facebook_Session, Facebook_expires, Twitter_token, Twitter_tokenSecret, FirstMostRecent, TrialMode, Percentuale, PercentualeGB, Expire, Totalspace, TotalspaceUnlimited, DomainSubstring, WelcomeWizard
}
