package com.prilaren.voicecommander;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilaren.cvc.config2.NamePair;

public class VoiceCommander$ParcelAppInfo implements Parcelable {
   /**
    * Parcels are read back in the order label, package, class, matching writeToParcel.
    */
   public static final Parcelable.Creator CREATOR = new AppInfoCreator((byte) 0);
   private String label = null;
   private String packageName = null;
   private String className = null;

   /**
    * The byte argument only selects this overload; its value is not used.
    */
   VoiceCommander$ParcelAppInfo(Parcel parcel, byte tag) {
      this(parcel);
   }

   VoiceCommander$ParcelAppInfo(String name, NamePair app, byte tag) {
      this(name, app);
   }

   private VoiceCommander$ParcelAppInfo(Parcel parcel) {
      String value;
      // A null parcel gives three empty strings rather than failing.
      if (parcel != null) {
         value = parcel.readString();
      } else {
         value = "";
      }

      this.label = value;
      if (parcel != null) {
         value = parcel.readString();
      } else {
         value = "";
      }

      this.packageName = value;
      if (parcel != null) {
         value = parcel.readString();
      } else {
         value = "";
      }

      this.className = value;
   }

   private VoiceCommander$ParcelAppInfo(String name, NamePair app) {
      // Null inputs become empty strings, so toString and writeToParcel always see non-null fields
      // from this path.
      this.label = name == null ? "" : name;
      this.packageName = app != null ? app.first : "";
      this.className = app != null ? app.second : "";
   }

   @Override
   public int describeContents() {
      return 1;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.label);
      parcel.writeString(this.packageName);
      parcel.writeString(this.className);
   }

   @Override
   public String toString() {
      String text;
      // Shows the label first, then the class name, and the package name as a last resort.
      if (this.label != null && this.label.length() > 0) {
         text = this.label;
      } else if (this.className != null && this.className.length() > 0) {
         text = this.className;
      } else {
         text = this.packageName;
      }

      return text;
   }
}
