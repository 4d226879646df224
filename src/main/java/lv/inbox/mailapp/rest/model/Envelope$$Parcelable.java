/*
 * Moves an Envelope into and out of an Android Parcel field by field, so it can be passed wherever
 * a Parcelable is required. writeToParcel and CREATOR each start a fresh IdentityCollection and
 * hand off to the static write and read. Those two must visit the fields in exactly the same order
 * and with the same encodings, because the parcel holds no field names. The identity collection
 * numbers each envelope on its first write, so an envelope met again within the same collection is
 * written as its number alone and read back as the same object.
 */
package lv.inbox.mailapp.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Envelope$$Parcelable implements Parcelable, ParcelWrapper<Envelope> {

    /**
     * The wrapped envelope; writeToParcel writes it and getParcel returns it unchanged.
     */
    private Envelope envelope;

    /**
     * Android uses this creator to rebuild wrappers from a parcel; newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator<Envelope$$Parcelable> CREATOR = new Parcelable.Creator<Envelope$$Parcelable>() {
        public Envelope$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read gets its own identity collection, matching the fresh one that
            // writeToParcel uses.
            return new Envelope$$Parcelable(Envelope$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Envelope$$Parcelable[] newArray(int size) {
            return new Envelope$$Parcelable[size];
        }
    };

    public Envelope$$Parcelable(Envelope envelope) {
        this.envelope = envelope;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(envelope, parcel, flags, new IdentityCollection());
    }

    /**
     * For a new envelope this writes its identity number, then every field in a fixed order. A
     * nullable array is written as its length followed by its elements, with -1 standing for null,
     * so a null array and an empty one (length 0) stay distinct after reading.
     */
    public static void write(Envelope envelope, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey returns -1 when this envelope has not yet been written within the collection; any
        // other value means only that number is written, and read maps it back to the earlier
        // instance.
        int identity = identityMap.getKey(envelope);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put registers the envelope and returns its new number, which read later uses to
            // store the rebuilt object.
            parcel.writeInt(identityMap.put(envelope));
            if (envelope.cc == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.cc.length);
                EmailAddress[] arr$$ = envelope.cc;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeSerializable(arr$$[i$$]);
                }
            }
            parcel.writeString(envelope.date);
            if (envelope.bcc == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.bcc.length);
                EmailAddress[] arr$$ = envelope.bcc;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeSerializable(arr$$[i$$]);
                }
            }
            parcel.writeString(envelope.accountName);
            parcel.writeString(envelope.subject);
            parcel.writeString(envelope.accountType);
            parcel.writeString(envelope.recievedDate);
            if (envelope.flags == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.flags.length);
                String[] arr$$ = envelope.flags;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeString(arr$$[i$$]);
                }
            }
            // Primitive fields are written with fixed-width calls, and read must use readLong and
            // readInt at the same positions; swapping one would shift every later field.
            parcel.writeLong(envelope.msguid);
            parcel.writeInt(envelope.pageId);
            parcel.writeString(envelope.datetime);
            parcel.writeString(envelope.folder);
            parcel.writeLong(envelope.size);
            parcel.writeLong(envelope.msgno);
            parcel.writeString(envelope.recievedDateTime);
            if (envelope.replyTo == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.replyTo.length);
                EmailAddress[] arr$$ = envelope.replyTo;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeSerializable(arr$$[i$$]);
                }
            }
            if (envelope.from == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.from.length);
                EmailAddress[] arr$$ = envelope.from;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeSerializable(arr$$[i$$]);
                }
            }
            if (envelope.to == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(envelope.to.length);
                EmailAddress[] arr$$ = envelope.to;
                int len$$ = arr$$.length;
                for (int i$$ = 0; i$$ < len$$; i$$++) {
                    parcel.writeSerializable(arr$$[i$$]);
                }
            }
            parcel.writeString(envelope.href);
            parcel.writeInt(envelope.bitflag);
            // Booleans are stored as the ints 1 or 0, and read treats only 1 as true.
            parcel.writeInt(envelope.hasAttachments ? 1 : 0);
            parcel.writeInt(envelope.authFail ? 1 : 0);
            // promotion goes last, through Java serialization, matching the final readSerializable
            // in read.
            parcel.writeSerializable(envelope.promotion);
        }
    }

    public Envelope getParcel() {
        return envelope;
    }

    /**
     * Mirrors write: the first int is the identity number, then the fields follow in the same
     * order. For an array, a negative count gives null and a count n reads exactly n elements, so
     * a count of 2 rebuilds a two-element array and -1 leaves the field null.
     */
    public static Envelope read(Parcel parcel, IdentityCollection identityMap) {
        int identity$$ = parcel.readInt();
        // A number already in the collection means this envelope was read earlier. A reserved but
        // unfilled slot means the envelope is still being built, which would form a loop, so
        // reading stops with an exception.
        if (identityMap.containsKey(identity$$)) {
            if (identityMap.isReserved(identity$$)) {
                throw new ParcelerRuntimeException(
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (Envelope) identityMap.get(identity$$);
        }
        Envelope envelope;
        // A slot is reserved and the empty envelope stored in it before any field is read, so the
        // object already exists in the collection while its fields are filled.
        int reservation$$ = identityMap.reserve();
        envelope = new Envelope();
        identityMap.put(reservation$$, envelope);
        EmailAddress[] envelopecc$$ = null;
        int cc$$ = parcel.readInt();
        // The -1 written for a null array takes this branch; any count of zero or more allocates
        // an array of that size.
        if (cc$$ < 0) {
            envelopecc$$ = null;
        } else {
            envelopecc$$ = new EmailAddress[cc$$];
            for (int i$$ = 0; i$$ < cc$$; i$$++) {
                envelopecc$$[i$$] = (EmailAddress) parcel.readSerializable();
            }
        }
        envelope.cc = envelopecc$$;
        String envelopedate$$ = parcel.readString();
        envelope.date = envelopedate$$;
        EmailAddress[] envelopebcc$$ = null;
        int bcc$$ = parcel.readInt();
        if (bcc$$ < 0) {
            envelopebcc$$ = null;
        } else {
            envelopebcc$$ = new EmailAddress[bcc$$];
            for (int i$$ = 0; i$$ < bcc$$; i$$++) {
                envelopebcc$$[i$$] = (EmailAddress) parcel.readSerializable();
            }
        }
        envelope.bcc = envelopebcc$$;
        String envelopeaccountName$$ = parcel.readString();
        envelope.accountName = envelopeaccountName$$;
        String envelopesubject$$ = parcel.readString();
        envelope.subject = envelopesubject$$;
        String envelopeaccountType$$ = parcel.readString();
        envelope.accountType = envelopeaccountType$$;
        String envelopereceivedDate$$ = parcel.readString();
        envelope.recievedDate = envelopereceivedDate$$;
        String[] envelopeflags$$ = null;
        int flags$$ = parcel.readInt();
        if (flags$$ < 0) {
            envelopeflags$$ = null;
        } else {
            envelopeflags$$ = new String[flags$$];
            for (int i$$ = 0; i$$ < flags$$; i$$++) {
                envelopeflags$$[i$$] = parcel.readString();
            }
        }
        envelope.flags = envelopeflags$$;
        long envelopemsguid$$ = parcel.readLong();
        envelope.msguid = envelopemsguid$$;
        int envelopepageId$$ = parcel.readInt();
        envelope.pageId = envelopepageId$$;
        String envelopedatetime$$ = parcel.readString();
        envelope.datetime = envelopedatetime$$;
        String envelopefolder$$ = parcel.readString();
        envelope.folder = envelopefolder$$;
        long envelopesize$$ = parcel.readLong();
        envelope.size = envelopesize$$;
        long envelopemsgno$$ = parcel.readLong();
        envelope.msgno = envelopemsgno$$;
        String envelopereceivedDateTime$$ = parcel.readString();
        envelope.recievedDateTime = envelopereceivedDateTime$$;
        EmailAddress[] envelopereplyTo$$ = null;
        int replyTo$$ = parcel.readInt();
        if (replyTo$$ < 0) {
            envelopereplyTo$$ = null;
        } else {
            envelopereplyTo$$ = new EmailAddress[replyTo$$];
            for (int i$$ = 0; i$$ < replyTo$$; i$$++) {
                envelopereplyTo$$[i$$] = (EmailAddress) parcel.readSerializable();
            }
        }
        envelope.replyTo = envelopereplyTo$$;
        EmailAddress[] envelopefrom$$ = null;
        int from$$ = parcel.readInt();
        if (from$$ < 0) {
            envelopefrom$$ = null;
        } else {
            envelopefrom$$ = new EmailAddress[from$$];
            for (int i$$ = 0; i$$ < from$$; i$$++) {
                envelopefrom$$[i$$] = (EmailAddress) parcel.readSerializable();
            }
        }
        envelope.from = envelopefrom$$;
        EmailAddress[] envelopeto$$ = null;
        int to$$ = parcel.readInt();
        if (to$$ < 0) {
            envelopeto$$ = null;
        } else {
            envelopeto$$ = new EmailAddress[to$$];
            for (int i$$ = 0; i$$ < to$$; i$$++) {
                envelopeto$$[i$$] = (EmailAddress) parcel.readSerializable();
            }
        }
        envelope.to = envelopeto$$;
        String envelopehref$$ = parcel.readString();
        envelope.href = envelopehref$$;
        int envelopebitflag$$ = parcel.readInt();
        envelope.bitflag = envelopebitflag$$;
        boolean envelopehasAttachments$$ = parcel.readInt() == 1;
        envelope.hasAttachments = envelopehasAttachments$$;
        boolean envelopeauthFail$$ = parcel.readInt() == 1;
        envelope.authFail = envelopeauthFail$$;
        // The cast expects the serialized object to be a Promotion; any other type would throw
        // ClassCastException.
        Promotion envelopepromotion$$ = (Promotion) parcel.readSerializable();
        envelope.promotion = envelopepromotion$$;
        // The finished envelope is also stored under the number read from the parcel, so later
        // references to that number resolve to this object.
        identityMap.put(identity$$, envelope);
        return envelope;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }
}
