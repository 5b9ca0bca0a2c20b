// Stand-in declaration of the platform's parcelable Bitmap, for the contracts below.
package android.graphics;

parcelable Bitmap;
