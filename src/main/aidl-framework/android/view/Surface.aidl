// Declares the framework's Surface parcelable for Debian's aidl; only on its -I path, never compiled.
package android.view;

parcelable Surface;
