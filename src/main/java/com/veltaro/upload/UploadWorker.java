/*
 * Uploads one queued file, named by its row ID in the upload content provider, to the upload
 * server, and reports start (0), progress (1), completion (2), failure (3) and token expiry (5) as
 * messages to the handler passed in. The whole sequence runs inside the constructor on the calling
 * thread: it reads the row, checks connectivity and the Wi-Fi-only rule, syncs the domain prefix,
 * then calls startUploadWhile. Each round first sends a "hi" query (getDyhi) so the server can say
 * whether it already has the file and what segment size to use. It then sends multipart POSTs
 * through sendMultipartFile and SynchronizedMultipar, querying again after each accepted segment.
 * reqInfo is built by sendMultipartFile and cleared by SynchronizedMultipar, so the two are always
 * called as a pair.
 */
package com.veltaro.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.veltaro.net.HttpException;
import com.veltaro.net.HttpHandler;
import com.veltaro.net.VeltaroMultiPartEntity;
import com.veltaro.net.MultipartByteBody;
import com.veltaro.net.UploadFile;
import com.veltaro.object.doyouhaveitresponse;
import com.veltaro.server.userserver;
import com.veltaro.ssl.VeltaRoHttpClient;
import com.veltaro.upload.handler.UploadHandlerObject;
import com.veltaro.upload.handler.UploadWorkerCaller;
import com.veltaro.upload.handler.UploadWorkerHandler;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Classe che effettua gli upload.
 */
public class UploadWorker {
	private final String mTAG ="UploadWorker";
	/**
	 * Used twice: the segment loop stops once five failures build up, and startUploadWhile runs
	 * rounds with mfails 0 through 5, so the sixth recursive call reports UNKNOW instead.
	 */
	private final int tryNumber = 5;
	private final boolean isDebug = false;
	
	private VeltaroMultiPartEntity reqInfo = null;
	/**
	 * Static, so every constructor call replaces the value for all instances, and every request
	 * from any worker uses the agent passed last.
	 */
	private static String userAgentString = "";
	
	/**
	 * Loaded from the provider row; null means the row was missing, and initUpload then reports
	 * NOTFOUND.
	 */
	private UploadFile currentFile;
	private UploadWorkerHandler outHandler;
	private HttpHandler pHandler;
	private userserver userManager;
	
	/**
	 * Bytes not yet confirmed by the server; progress messages send fileLength minus this value.
	 */
	private int totalByRemain;
	/**
	 * Row ID in the upload provider; it goes into every handler message and into the multipart
	 * entity.
	 */
	private int currentUploadID;
	
	private Context mContesto;
	private int tentativi;
	
	
	/**
	 * Construction performs the whole upload synchronously, network calls and sleeps included, so
	 * it must not be called on a thread that cannot block.
	 */
	public UploadWorker(UploadWorkerHandler _handler,HttpHandler _phandler, int startID, Context context,String _userAgent)
	{
		userAgentString = _userAgent;
		this.outHandler = _handler;
		this.pHandler = _phandler;
		Log.d(mTAG,"ottengo userAGENT:" + userAgentString);
		this.currentUploadID = startID;
		currentFile = null;
		
		tentativi = 0;
		mContesto = context;
		userManager = userserver.UserServer(mContesto);
		initUpload();
	}
	
	/*
	 * Funzione di consultazione del gestore degli upload
	 * per sapere il path su file system del file da inviare 
	 */
	private void getProviderFile()
	{
		// Builds the single-row URI by appending the ID to the provider URI; a null cursor or an
		// empty result both leave currentFile null.
		Uri provider = Uri.parse(UploadMetaData.CONTENT_URI.toString() + "/" + currentUploadID);
		Cursor c = mContesto.getContentResolver().query(provider, UploadProvider.UploadTableColumns, 
				null, null, null);
		
		if (c == null)
		{
			currentFile = null; 
		}
		else
		{
			if (c.getCount() <1)
			{
				currentFile = null;
			}
			else
			{
				c.moveToFirst();
				// Columns 4, 5 and 7 hold integer flags read as booleans (1 is true); columns 2
				// and 8 are deciphered before use and passed together as a two-element array.
				currentFile = utilities.getUploadData(
						Uri.parse(c.getString(1)),
						mContesto,
						c.getString(3),
						new String[] {
							utilities.Utilities().decypher(c.getString(2)),
							utilities.Utilities().decypher(c.getString(8))
						},
						c.getString(16),
						c.getInt(4) == 1,
						c.getInt(5) == 1,
						c.getString(6),
						c.getInt(7) == 1);

				// ripristina i byte gia' trasferiti
				currentFile.setTransferredSize(c.getLong(10));
			}
			// Only a non-null cursor reaches this point, so the cursor is closed on both the found
			// and the empty branch.
			c.close();
		}
		

	}
	
	/*
	 * Funzione che inizializza l'upload 
	 * verifica per prima cosa la presenza di Internet
	 */
	private void initUpload(){
		// Loads the row first because every later check reads currentFile; a missing file ends the
		// work with failure code 3 and nothing is sent.
		getProviderFile();
		
		Log.d(mTAG,"Avvio upload file");
		if (currentFile ==  null  )
		{
			Log.e(mTAG,"Errore nessun file da inviare. Esco");
			outHandler.sendMessage(outHandler.obtainMessage(
					3,
					new UploadHandlerObject(currentUploadID,
							UploadWorkerCaller.FailReason.NOTFOUND)

							));
			
		}
		else{
			Log.d(mTAG,"Avvio upload del file:" + currentFile.filename  + ", " + currentFile.filePath + ", Size:" + currentFile.fileLength
					);
			
			boolean isOnline = true;
			boolean isWifi = false;
			
			// Without a context connectivity cannot be queried, so the upload is treated as
			// offline.
			if (mContesto != null)
			{
				// Element 0 is read as online and element 1 as Wi-Fi.
				boolean[] stati = utilities.getConnectionState(mContesto);
				isOnline = stati[0];
				isWifi=stati[1];
			}
			else
			{
				isOnline = false;
			}
			String coorente = commonFunction.getDomainPrefix();
			if (userManager == null)
			{
				userManager = userserver.UserServer(mContesto);
				
			}
			
			// Preferences are refreshed before the domain is compared, so a prefix the user
			// changed since the last upload is copied into the shared setting before any URL is
			// built from it.
			userManager.refreshPrefencesContext();
			if (commonFunction.isDEBUG)
			{
				Log.e("TEST","Verifica coorente:" +coorente);
			}
			
			if (commonFunction.isDEBUG)
			{
				Log.e("TEST","Verifica userPrefix:" +userManager.getDomainSubstring());
			}
			
			if (!coorente.equals(userManager.getDomainSubstring()))
			{
				commonFunction.setDomainPrefix(userManager.getDomainSubstring());
				
			}
			
			// Offline beats the Wi-Fi rule: an offline device reports NOCONNECTION even for a
			// Wi-Fi-only file.
			if (!isOnline)
			{
				outHandler.sendMessage(outHandler.obtainMessage(
						3,
						new UploadHandlerObject(currentUploadID,
								UploadWorkerCaller.FailReason.NOCONNECTION)));
			}
			else if (currentFile.onlyWifi && isWifi == false)
			{
				outHandler.sendMessage(outHandler.obtainMessage(
						3,
						new UploadHandlerObject(currentUploadID,
								UploadWorkerCaller.FailReason.NOVALIDCONNECTION)));
			}
			else
			{
				startUploadWhile (0);
			}
			
		}
	}
	
	/*
	 * Ricorsiva che rende possibile i reinvii per n tentativi
	 */
	public void startUploadWhile(int mfails)
	{
		// Controllo superamento reinvii
		if (mfails > tryNumber)
		{ 
			// With mfails 0 to 5 allowed, this branch runs on the call with mfails 6.
			Log.e(mTAG,"Errore in StartWhileUpload, troppi tentativi");
			// Trattamento errore
			outHandler.sendMessage(outHandler.obtainMessage(
					3,
					new UploadHandlerObject(currentUploadID,
							UploadWorkerCaller.FailReason.UNKNOW)));
			return;
		}
		
		// aggiorno stato
		outHandler.sendMessage(outHandler.obtainMessage(
				0, currentUploadID , 0));
		totalByRemain = currentFile.fileLength;

		// chiedo al server le informazioni
		doyouhaveitresponse first_Dyhi = getDyhi();
		if (first_Dyhi == null) {
			outHandler.sendMessage(outHandler.obtainMessage(
					3,
					new UploadHandlerObject(currentUploadID,
							UploadWorkerCaller.FailReason.DYHIERROR)));
			return;
		}
		// resp 1 means the server already holds the whole file; it is reported as done (code 2)
		// without sending any bytes.
		if (first_Dyhi.resp == 1) {
			outHandler.sendMessage(outHandler.obtainMessage(
					2,
					new UploadHandlerObject(currentUploadID, true,
							UploadWorkerCaller.FailReason.UPLOADDONE)));
			return;
		}

		if ((first_Dyhi.resp == 79) || (first_Dyhi.resp == 80)){ // va rinnovato il token
		    outHandler.sendMessage(outHandler.obtainMessage(
					5,
					new UploadHandlerObject(currentUploadID,
							UploadWorkerCaller.FailReason.TOKENEXPIRED)));
		return;
		}

		if (first_Dyhi.resp < 0) // FAILED (resp=0 is successful)
		{
			outHandler.sendMessage(outHandler.obtainMessage(
					3,
					new UploadHandlerObject(currentUploadID,
							UploadWorkerCaller.FailReason.UNKNOW)));
			return;
		}

		// Only resp 0 goes on to sending; any other non-negative value besides 1, 79 and 80 falls
		// into the failure below with UNKNOW.
		boolean okToUpload = false;
		UploadWorkerCaller.FailReason fallito = UploadWorkerCaller.FailReason.UNKNOW;
		if (first_Dyhi.resp == 0) {
			okToUpload = true;
			fallito = UploadWorkerCaller.FailReason.UNKNOW;

			// imposto i settaggi della segmentazione dalla risposta dyhi
			if (first_Dyhi.segsize == -1
					|| first_Dyhi.segsize > currentFile.fileLength) {
				currentFile.setSegmentation(false);
				currentFile.setSegmentSize(currentFile.fileLength);
			} else {
				currentFile.setSegmentation(true);
				currentFile.setSegmentSize((int) first_Dyhi.segsize);
			}

		}
		if (!okToUpload) {
			outHandler.sendMessage(outHandler.obtainMessage(
					3,
					new UploadHandlerObject(
							currentUploadID,
							fallito
					)
			));
			return;
		}
		boolean allDone = false;
		int countOfFails = 0; // il conteggio dei fallimenti parte da zero
		UploadWorkerCaller.FailReason reason = UploadWorkerCaller.FailReason.UNKNOW;
		// Starts at -1 so that the first increment in the loop gives segment 0.
		long currentSeg = -1;
		// Preset to a failing value so a send that never assigns it cannot pass the "resp=1"
		// check.
		String risposta_spedizione="resp=-2";

		// resetta la variabile in quanto deve essere utilizzata nelle spedizioni segmentate
		totalByRemain =currentFile.fileLength; 

		// The loop exits on completion or after five failed sends or queries; either way the
		// recursive call below starts a new round.
		while (allDone == false && countOfFails < tryNumber) {
			// FOR EACH SEGMENT ////////////////////

			// updating progress bar!
			outHandler.sendMessage(outHandler.obtainMessage(
					1,
					new UploadHandlerObject(this.currentUploadID,
							(currentFile.fileLength - totalByRemain)
							,"Avanzamento"
							)));

			try {
				// The server's delay is in milliseconds, since it goes straight to Thread.sleep;
				// values of 10 or less are skipped.
				if (first_Dyhi.delay > 10) {
					Thread.sleep(first_Dyhi.delay);
				}

				// write dyhi info to the track segmentation
				int nSegmentFile = (int) first_Dyhi.segsize;

				currentFile.setSegmentSize(nSegmentFile);
				// Recomputed on every pass because first_Dyhi is replaced by the query after each
				// accepted segment, so the server can change the segment size or resume point
				// mid-upload.
				if (first_Dyhi.segsize == -1
						|| first_Dyhi.segsize > currentFile.fileLength) {
					currentFile.setSegmentation(false);
					currentFile
							.setSegmentSize(currentFile.fileLength);
					currentSeg = -1;
				} else {
					currentFile.setSegmentation(true);
					currentFile.setSegmentSize((int) first_Dyhi.segsize);
					// A non-negative resume_segment from the server replaces local counting;
					// otherwise the counter advances by one segment.
					if (first_Dyhi.resume_segment >= 0) {
						currentSeg = first_Dyhi.resume_segment;
					} else {
						currentSeg++; // aspetta prima trasmissione
					}
				}

				if (currentFile.HasSegment()) {
					risposta_spedizione = sendMultipartFile((int) currentSeg);
				} else {
					risposta_spedizione = sendMultipartFile(-1);
				}

				// The reply is trimmed and lower-cased before matching, so "RESP=1 " also counts
				// as success.
				if (!risposta_spedizione.trim()
						.toLowerCase().equals("resp=1")) {
					
					Log.e(mTAG,"Fallito invio Segmento(tentativo:" + countOfFails +
							"): risposta:"
							+ risposta_spedizione);
					countOfFails++;

					// Stepping back one means the next pass's increment retries the same segment:
					// a failed segment 2 becomes 1, then 2 again.
					currentSeg--;
					continue;
				}

				// CONTROLLO: inquiry the server(can.i.send.more.data)
				first_Dyhi  = getDyhi(-1);
				if (first_Dyhi == null) {
					countOfFails++;
					continue;
				}

				if (first_Dyhi.resp < 0) { // FAILED (resp=0 is successful)
					countOfFails++;
				} else if (first_Dyhi.resp == 1) { // ottimo, trasferito
					allDone = true;
					countOfFails = 0;
					fallito = UploadWorkerCaller.FailReason.UPLOADDONE;
				} else if (first_Dyhi.resp == 0)
				{
					// This match is exact and untrimmed; when it holds, one segment's size is
					// taken off the remaining bytes, otherwise the size is added back.
					if (risposta_spedizione.equals("resp=1")) {
						totalByRemain -= currentFile.getSegmentSize();
					} else {
						totalByRemain += currentFile.getSegmentSize();
					}
				} else {
					totalByRemain += currentFile.getSegmentSize();
				}

			} catch (Exception ex) {
				Log.e(mTAG,"EX:" + ex);
				ex.printStackTrace();
				countOfFails++;
			}
		} // end while risp == ok;

		// All'uscita dal ciclo si riparte: il dyhi iniziale segnala il completamento o si ritenta
		startUploadWhile(mfails+1);
		
		return ;
	}
	

	/*
	 * Funzione ausiliaria che ritorna il checksum del byte array passato
	 */
	private String  getByteCheckSum(byte[] segmentdata)
	{
		String cs = utilities.getFileCheckSum(segmentdata, segmentdata.length, "ASCII");
		return cs;
	}
	

	/*
	 * Funzione ausiliaria che ritorna il checksum del segmento di rifermento
	 */
	private String getSegmentCheckSum(int segmentNumber)
	{
		int mSegLenght = currentFile.getSegmentSize();
		

		// Offset is segment number times segment size, clamped at 0, and the length is cut at end
		// of file. Example: fileLength 2,500,000, segment size 1,000,000, segment 2 gives offset
		// 2,000,000 and length 500,000.
		int segmentStartOffSet = segmentNumber * currentFile.getSegmentSize();
		if (segmentStartOffSet < 0)
			segmentStartOffSet=0;
		mSegLenght = currentFile.getSegmentSize();
		if ((segmentStartOffSet + mSegLenght ) > currentFile.fileLength)
		{
			mSegLenght = currentFile.fileLength - segmentStartOffSet;
		}
		byte[] segmentdata = new byte[mSegLenght];
		segmentdata = currentFile.getFileByte(segmentStartOffSet, segmentdata.length);
		// An empty read gives an empty checksum rather than the checksum of zero bytes.
		if (segmentdata.length == 0){
			return "";
		}
		else
			return utilities.getFileCheckSum(segmentdata,segmentdata.length,"ASCII");
		
		
	}
	/*
	 * Funzione che esegue l'invio del blocco dati
	 */
	private String sendMultipartFile(int invia_segmento) {
		// Builds the multipart body for one send and returns the server's reply text, or "" when
		// the send throws; "" never matches "resp=1", so the caller counts it as a failure.
		String returnString = "";
		// Gets the row ID, segment number, bytes already transferred, total length and the
		// progress handler, along with the form parts added below.
		this.reqInfo = new VeltaroMultiPartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				this.currentUploadID,
				invia_segmento,
				currentFile.getTransferredSize(),
				currentFile.fileLength,
				this.pHandler);

		boolean hasSegment = currentFile.HasSegment();
		int segmentLenght = currentFile.getSegmentSize();
		byte[] segmentData = new byte[0];
		String segCheckSum="";
		String checksumAS = currentFile.getCheckSumNew();
		
		if (hasSegment){
			// Same offset arithmetic as getSegmentCheckSum, but the length is also clamped at 0
			// when the offset is past the end of the file.
			int segmentStartOffSet = invia_segmento * currentFile.getSegmentSize();
			if (segmentStartOffSet < 0)
				segmentStartOffSet=0;
			
			// evita errori sul valore
			segmentLenght = currentFile.getSegmentSize();
			if ((segmentStartOffSet + segmentLenght ) > currentFile.fileLength)
			{
				segmentLenght = currentFile.fileLength - segmentStartOffSet;
				if (segmentLenght < 0)
					segmentLenght = 0;
			}
			
			segmentData = new byte[segmentLenght];
			segmentData = currentFile.getFileByte(segmentStartOffSet, segmentData.length);
			if (segmentData.length > 0)
				segCheckSum = utilities.getFileCheckSum(segmentData,segmentData.length,"ASCII");
		}
		
		try {
			this.reqInfo.addPart("a", new StringBody("s"));

			String extCheckSum = checksumAS;
			// The whole-file checksum is scrambled only for segmented sends; a single-piece send
			// carries it as is, with an empty segment checksum.
			if (hasSegment)
				extCheckSum = utilities.ScrambleCheckSum( extCheckSum);
			this.reqInfo.addPart("cs", new StringBody(extCheckSum));
			
			this.reqInfo.addPart("scs", new StringBody((hasSegment==false)? "" : segCheckSum));

			// "s" is this request's byte count (the segment length, or the whole file length),
			// while "ts" is always the whole file length.
			this.reqInfo.addPart("s", new StringBody(String.valueOf(  (!hasSegment) ? currentFile.fileLength : segmentLenght)));
			this.reqInfo.addPart("ts", new StringBody(String
					.valueOf(currentFile.fileLength)));
			this.reqInfo.addPart("sn", new StringBody(			
					   (!hasSegment)  ?"-1" :String.valueOf(invia_segmento)	));
			this.reqInfo.addPart("lm", new StringBody(currentFile.getFileDate()));
			
			this.reqInfo.addPart("un", new StringBody(currentFile.getCredenziali()[0]));
			
			// A shared setting chooses between sending the stored auth token and the second
			// credential value.
			if (commonFunction.shouldUseTokenForUpload())
				this.reqInfo.addPart("token", new StringBody(currentFile.getAuthCode()));
			else
				this.reqInfo.addPart("pw", new StringBody(currentFile.getCredenziali()[1]));

			userManager.refreshPrefencesContext();
			String dev = userManager.getDeviceName();
			// An empty device name from the user settings falls back to the app-wide upload device
			// name.
			if (dev.length() == 0)
				dev = commonFunction.getUpload_Device();				
			
			this.reqInfo.addPart("pc", new StringBody( dev));
				
			this.reqInfo.addPart("ver", new StringBody("1"));
			this.reqInfo.addPart("platfm", new StringBody("Android"));
			
			this.reqInfo.addPart("dotnet", new StringBody("Native"));
			this.reqInfo.addPart("its", new StringBody("0"));
				
			if (commonFunction.isDEBUG) Log.v(mTAG,
					"Carico multipart:" +"\na=s" +
					"\npc=" + dev +
					"\nFile:" + currentFile.filename+
					"\nFilePath:" + currentFile.filePath +
					"\n"
						
							);
			
		} catch (UnsupportedEncodingException e) {
			Log.e(mTAG,"Errore di Codifica");
			e.printStackTrace();
		}

		if (commonFunction.isDEBUG) Log.v(mTAG,"Aggiungo Nome File: " + currentFile.getPath() + currentFile.filename);
		
		String fileP = currentFile.getPath().replace(currentFile.filename, "") + currentFile.filename;
		fileP = fileP.replace("file://", "");
		
		if (commonFunction.isDEBUG) Log.d(mTAG,"Aggiungo [P]Nome File: " + fileP);
		try {
			int separatore = fileP.indexOf("/");
			this.reqInfo.addPart("p", new StringBody(fileP));
			if (hasSegment == false)
			{
				// Without segmentation the whole file is read into memory here and sent as the
				// "fc" part.
				segmentData = currentFile.getFileByte(0, currentFile.fileLength);
			}
			MultipartByteBody contenuto = new MultipartByteBody(segmentData);
			this.reqInfo.addPart("fc", contenuto);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Spedisco e ottengo:

		returnString = "";
		try {
				returnString = SynchronizedMultipar(commonFunction.getUploadUrl(),0);

		} catch (HttpException e) {
			Log.e(mTAG,"Http Exception");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(mTAG,"Exception");
			e.printStackTrace();
		}
		return returnString;
	}
	
	/*
	 * Funzione che effettua la connessione specificando il metodo
	 */
	private String SynchronizedMultipar(String url, int request_type)
			throws HttpException {
		// Posts the reqInfo built by sendMultipartFile and joins the reply lines with no
		// separator, so a body of "resp=1" plus a newline comes back as "resp=1".
		VeltaRoHttpClient httpClient = new VeltaRoHttpClient(); 
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgentString); //IMPOSTA USERAGENT
        
        String method = "POST";
        HttpResponse response=null;
        String _url=url;
        String _httpOp = method;
        String _response = "";
        InputStream contenuto = null;
        BufferedReader reader = null;
        StringBuilder s =null;
        
        try {
            if ((!_httpOp.equals("POST")) && (!_httpOp.equals("GET"))) {
                throw new HttpException("Unsupported Method (" + _httpOp + ")");
            }

            HttpPost httpPost = new HttpPost(_url);
            // The entity must have been built just before this call, because the finally block
            // below sets reqInfo to null after every attempt.
            httpPost.setEntity(reqInfo);
            response = httpClient.execute(httpPost);

            HttpEntity mresp = response.getEntity();
            // A reply without an entity or without content yields "", which the caller treats as a
            // failed send.
            if (mresp == null) {
            	Log.d(mTAG,"Multipart send No Entity");
                _response = "";
            } else {
            	contenuto = mresp.getContent();
                if (contenuto != null) {
                    
                	reader =
                              new BufferedReader(
                        	  
                              new InputStreamReader(contenuto, "UTF-8"));
                     s = new StringBuilder();
                     String sResponse;
                    while ((sResponse = reader.readLine()) != null) {
                         s = s.append(sResponse);
                     }
                    Log.d(mTAG,"Multipart send -Letto:" + s.toString());
                    
                    _response = s.toString();
                }
                else
                {
                	Log.d(mTAG,"Multipart send No Content");
                }
            }
        } catch (Exception e) {
        	Log.d(mTAG,"HTTPREQUEST:Error:" + e);
            e.printStackTrace();
            // Any failure during the request turns into "resp=-2", the same value the upload loop
            // starts from, so it counts as a failed send.
            _response = "resp=-2";
        } finally {
			reqInfo = null;
		}
		
		return _response;
	}
	
	/*
	 * Richiesta dyhi sulle informazioni del file intero
	 * e non di un segmento specifico.
	 */
	
	public doyouhaveitresponse getDyhi()
	{
		// Every call made in startUploadWhile goes through this whole-file form.
		return getDyhi(-1);
	}
	
	/*
	 * Funzione che recupera le informazioni sul blocco in oggetto
	 * 
	 */
	public doyouhaveitresponse getDyhi(int SegmentNumber) {
		// Returns null when no file is loaded or the server reply is empty; otherwise the parsed
		// reply carrying resp, segsize, delay and resume_segment.
		doyouhaveitresponse doyouhaveitresponse = null;
		if (currentFile != null) {

			
			StringBuilder request = new StringBuilder();
			
			currentFile.getSegmentSize();
			int segmentLength = 0;
			String segCheckSum ="";
			// Segment -1 asks about the whole file: the length is fileLength and the segment
			// checksum is empty. Any other number sends one segment's size and checksum.
			if (SegmentNumber == -1)
			{
				segmentLength =  currentFile.fileLength;
				segCheckSum ="";
				
			} else {
				segmentLength =  currentFile.getSegmentSize();
				segCheckSum  = getSegmentCheckSum(SegmentNumber);
			}
			

			if (commonFunction.isDEBUG) Log.d(mTAG,"Prepara DYHI: " + currentFile.getCheckSumNew()
					+ " \n" + segCheckSum 
					+ " \n" + currentFile.getPath() + currentFile.filename
					+ " \n" + segmentLength
					+ " \n" + currentFile.fileLength
					+ " \n" + currentFile.getFileDate()
					+ " \n" + SegmentNumber
					+ " \n Credenziali: " + currentFile.getCredenziali().length
			
			);

			String fileP = currentFile.getPath() + currentFile.filename;
			if (fileP == null)
				fileP = "";
			fileP = fileP.replace("file://", "");

			// A fresh userserver is fetched here, so the device name comes from current settings
			// rather than from the field set in the constructor.
			userserver _um = userserver.UserServer(mContesto);
			
			String dev = _um.getDeviceName();
			if (dev.length() == 0)
				dev = commonFunction.getUpload_Device();
			
			// Controllo separatore directory
			int separatore = fileP.indexOf("/");

			// Form-encoded body; "a=hi" marks the query, as opposed to the "a=s" send, and "seg"
			// carries the requested segment number, -1 included.
			request.append("a=hi");
			request.append("&cs=" + currentFile.getCheckSumNew());
			request.append("&scs=" + segCheckSum);
			try {
				// Path, user name, token or password and device name are URL-encoded; if UTF-8 is
				// unsupported the raw value is sent instead, and the path is then sent empty.
				request.append("&p=" + URLEncoder.encode(fileP, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				request.append("&p=");
			}
			request.append("&s=" + segmentLength);
			request.append("&ts=" + currentFile.fileLength);
			request.append("&lm=" + currentFile.getFileDate());
			request.append("&seg=" + SegmentNumber);
			request.append("&thr=p");
			try {
				request.append("&un=" + URLEncoder.encode(currentFile.getCredenziali()[0], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				request.append("&un=" + currentFile.getCredenziali()[0]);
			}
			try {
				if (commonFunction.shouldUseTokenForUpload())
					request.append("&token=" + URLEncoder.encode(currentFile.getAuthCode(),"UTF-8"));
				else
					request.append("&pw=" + URLEncoder.encode(currentFile.getCredenziali()[1],"UTF-8")); 
			} catch (UnsupportedEncodingException e) {
				if (commonFunction.shouldUseTokenForUpload())
					request.append("&token=" + currentFile.getAuthCode());
				else
					request.append("&pw=" + currentFile.getCredenziali()[1]);
			}

			try {
				request.append("&pc=" + URLEncoder.encode(dev, "UTF-8"));// Device
			} catch (UnsupportedEncodingException e) {
				request.append("&pc=" + dev);
			}
			request.append("&ver=1");
			request.append("&platfm=Android");
			
			request.append("&dotnet=Native");
			request.append("&its=0");
					
			if (commonFunction.isDEBUG) Log.v(mTAG,
					"Invio DYHI:" +"\na=s" +
					"\npc=" + dev +
					"\nFile:" + currentFile.filename+
					"\nFilePath:" + currentFile.filePath +
					"\n"
						
						);

			// An empty reply, from a bad URL or an I/O error in doStandardHttp, leaves the result
			// null, which the caller reports as DYHIERROR or counts as a failure.
			String resp = doStandardHttp(request.toString(),commonFunction.getUploadUrl());
			if (resp.length() != 0) {
				doyouhaveitresponse = utilities.parseDoyouHaveItResponse(resp);
			}
		}
		return doyouhaveitresponse;
	}
	
	/*
	 * Funzione che interroga il server per rinnovare il token a seguito di una scadenza da noi riconosciuta
	 */
	private String renewToken (String un, String pw){
		String serverUrl = commonFunction.getLoginUrl();
		StringBuilder parBuilder = new StringBuilder();
		try {
			parBuilder.append("u=" + URLEncoder.encode(un, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parBuilder.append("u=" + un);
		}
		try {
			parBuilder.append("&p=" + URLEncoder.encode(pw, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parBuilder.append("&p=" + pw);
		}
		String parametri = parBuilder.toString() ;

		String seq = null;
		URL url = null;

		try {
			url = new URL(serverUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		BufferedReader rd = null;
		URLConnection uc = null;
		OutputStream out = null;

		
		StringBuilder sb = new StringBuilder();
		try 
		{
			Log.d(mTAG,"Imposta userAGENT:" + userAgentString);
			System.setProperty("http.agent",userAgentString);
			uc = url.openConnection(Proxy.NO_PROXY);

			((HttpsURLConnection) uc).setRequestMethod("POST");
			uc.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			
			byte[] data = parametri.getBytes("UTF-8");
			uc.connect();
			out = new BufferedOutputStream(uc.getOutputStream());
			int bufferLength = 32768;
			int byteremain = data.length;
			int currentSended = 0;
			int totalData = data.length;
			
			// invio a blocchi di bufferLength byte
			while (byteremain > 0) {
				int readByte = bufferLength;
				if ((byteremain - bufferLength) < 0)
					readByte = byteremain;

				out.write(data,currentSended,readByte);
				byteremain -= readByte;
				currentSended += readByte; // in scrittura
			}

			out.flush();
			out.close();
			uc.getInputStream();
			rd = new BufferedReader(new InputStreamReader(uc.getInputStream()), 8192);
			while (true) {
				String line = rd.readLine();
				if (line == null)
					break;
				if (line.toLowerCase().startsWith("token"))
				{
					sb.append(line);
				}
					
			}
			
			seq = sb.toString();
			
			seq = seq.replace("token=", "");
			
			if (seq == null || seq.length() == 0)
			{
				seq = null;
				Log.d(mTAG,"rinnovo token: errore. token vuoto");
			}
		} catch (IOException e) {
			e.printStackTrace();
			seq = sb.toString();
		}
		return seq;
		
	}
	
	/*
	 * Funzione ausiliaria che effettua la chiamata in POST standard al link specificato con i parametri richiesti
	 */
	private String doStandardHttp(String querystring, String chiamata){
		// Posts a form-encoded body and returns the reply with every line ending in "\n", or ""
		// when the URL is malformed or an I/O error occurs.
		Log.w("UploadsManager","Sto per uplodare(dyhi?) chiamata:" + chiamata);
		URL url = null;
		 
		try {
			url = new URL(chiamata);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}
		
		BufferedReader rd = null;
		URLConnection uc = null;
		OutputStream out = null;
		StringBuilder sb = new StringBuilder();
		try 
		{
			String ritornoServizio = "";
			Log.d(mTAG,"Imposta userAGENT:" + userAgentString);
			// Sets the process-wide http.agent property as well as this request's User-Agent
			// header, so other URL connections in the process pick up the same agent.
			System.setProperty("http.agent",userAgentString);
			uc = url.openConnection(Proxy.NO_PROXY);
			((HttpsURLConnection) uc).setRequestMethod("POST");
			((HttpsURLConnection) uc).setRequestProperty("User-Agent", userAgentString);
			uc.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			
			byte[] data = querystring.getBytes("UTF-8");
			uc.connect();
			out = new BufferedOutputStream(uc.getOutputStream());
			int bufferLength = 32768;
			int byteremain = data.length;
			int currentSended = 0;
			int totalData = data.length;
			
			// invio a blocchi di bufferLength byte
			while (byteremain > 0) {
				// Writes in 32,768-byte blocks. Example: a 70,000-byte body goes out as 32,768,
				// 32,768 and 4,464 bytes.
				int readByte = bufferLength;
				if ((byteremain - bufferLength) < 0)
					readByte = byteremain;

				out.write(data,currentSended,readByte);
				byteremain -= readByte;
				currentSended += readByte; // in scrittura
			}

			out.flush();
			out.close();
			uc.getInputStream();
			rd = new BufferedReader(new InputStreamReader(uc.getInputStream()), 8192);
			while (true) {
				String line = rd.readLine();
				if (line == null)
					break;
				// Each line keeps a trailing newline, unlike the multipart reply, so the parser
				// receives the reply with its line breaks.
				sb.append(line);
				sb.append("\n");
					
			}
			ritornoServizio = sb.toString();
			return ritornoServizio;
		} catch (IOException e) {
			e.printStackTrace();

		}
		return "";
	}
	
}
