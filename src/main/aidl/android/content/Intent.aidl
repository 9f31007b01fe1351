// The framework class the aidl tool needs declared.
package android.content;
parcelable Intent;
