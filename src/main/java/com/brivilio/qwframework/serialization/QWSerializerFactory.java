/*
 * Builds and caches reflection-driven binary serializers that write an object's instance fields,
 * in a fixed order, to an OutputStream or RandomAccessFile and read them back into a new instance.
 * getSerializer creates one SerializerImplementation per class. Its init walks the class hierarchy
 * from the topmost superclass down and turns each kept field into a FieldSerializer chosen by the
 * field's type and annotations. For nested object and object-array types it calls back into
 * getSerializer. Serializing or deserializing an object then runs that array of field handlers in
 * order, so writer and reader must be built from the same class shape. Strings and variable-length
 * arrays carry a length prefix whose width of one, two or four bytes follows from the configured
 * maximum, with an all-ones prefix meaning null; nullable nested objects carry an eight-byte
 * present/absent marker.
 */
package com.brivilio.qwframework.serialization;

import com.brivilio.qwframework.QWBitConverter;
import com.brivilio.qwframework.io.BlockingReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * The QWSerializer factory.
 */
public final class QWSerializerFactory {

    /**
     * Cache of serializers keyed by class, holding finished ones and, while init runs, the one
     * being built. The map object itself is the lock in getSerializer: Hashtable's own per-call
     * locking would not make the containsKey-then-put sequence atomic.
     */
    private static Hashtable<Class<?>, SerializerImplementation> serializers =
            new Hashtable<Class<?>, SerializerImplementation>();

    /**
     * Returns the serializer associated with the given type.
     * <p>
     * The method is thread safe.
     * </p>
     *
     * @param c The type.
     * @return The serializer; it is created and cached on first request.
     * @throws com.brivilio.qwframework.serialization.QWSerializationException
     * if a serializer could not be created for this particular type.
     */
    public static QWObjectSerializer getSerializer(Class<?> c) throws QWSerializationException {
        // The check, insert and init all run under one lock, so two threads asking for the same
        // class cannot build it twice. The lock is reentrant, which matters because init calls
        // back into getSerializer for nested types on the same thread.
        synchronized (serializers) {
            SerializerImplementation ret;
            if (serializers.containsKey(c)) {
                ret = serializers.get(c);
            } else {
                // A class without a no-arg constructor throws here, before anything is put in the
                // cache.
                ret = new SerializerImplementation(c);
                // Registering before init lets a class that refers to itself, directly or through
                // other classes, find this instance during its own init instead of recursing
                // without end. The nested handler only keeps the reference, which is fully built
                // once init returns.
                serializers.put(c, ret);
                try {
                    ret.init();
                } catch (QWSerializationException ex) {
                    // On failure the half-built entry is dropped, so a later call starts from
                    // scratch; serializers for nested types that did finish stay cached.
                    serializers.remove(c);
                    throw ex;
                }
            }
            // A cached entry is returned as is; an entry found during a recursive call on the same
            // thread may still be inside its own init.
            return ret;
        }
    }

    /**
     * Messages passed to QWSerializationException; the length messages are shared by strings and
     * arrays.
     */
    private static class ErrorInfo {

        static final String ERROR_MISSING_ORDER = "Field order annotation missing.";
        static final String ERROR_NULL_POINTER = "Null reference found.";
        static final String ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH =
                "QWObjectSerializer: Fixed-length array with invalid length.";
        static final String ERR_ARRAY_FIXED_LENGTH_IS_NULL =
                "QWObjectSerializer: Fixed-length array can not be null.";
        static final String ERR_ARRAY_LENGTH_EXCEEDS_LIMIT =
                "QWObjectSerializer: Array length exceeds limit.";
    }

    /**
     * Base for the per-field handlers: each subclass reads or writes one reflected field in its
     * own wire form. The static helpers below give every handler the same encoding of primitives
     * and length-prefixed strings.
     */
    private abstract static class FieldSerializer {

        /**
         * Reflected field that this handler reads and writes on the object passed to each call;
         * one handler instance serves all objects of the type.
         */
        protected Field field;

        /**
         * @param field The corresponding field.
         */
        public FieldSerializer(Field field) {
            this.field = field;
            // Opened once at build time, so the get and set calls in the handlers also work on
            // private and protected fields.
            this.field.setAccessible(true);
        }

        /**
         * Serializes the field described by the serializer instance to the
         * specified output stream.
         *
         * @param o The object whose field is serialized.
         * @param s The output stream.
         * @throws IOException
         * @throws IllegalAccessException
         * @throws com.brivilio.qwframework.serialization.QWSerializationException
         */
        public abstract void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException;

        /**
         * Serializes the field described by the serializer instance to the
         * specified random access file.
         *
         * @param o The object whose field is serialized.
         * @param s The random access file.
         * @throws IOException
         * @throws IllegalAccessException
         * @throws com.brivilio.qwframework.serialization.QWSerializationException
         */
        public abstract void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException;

        /**
         * Deserializes the field described by the serializer instance from the
         * specified input stream.
         *
         * @param o The object to populate.
         * @param s The input stream.
         * @throws IOException
         * @throws IllegalAccessException
         * @throws com.brivilio.qwframework.serialization.QWSerializationException
         */
        public abstract void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException;

        /**
         * Deserializes the field described by the serializer instance from the
         * specified random access file.
         *
         * @param o The object to populate.
         * @param s The random access file.
         * @throws IOException
         * @throws IllegalAccessException
         * @throws com.brivilio.qwframework.serialization.QWSerializationException
         */
        public abstract void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException;

        // The read and write helpers below each use bytes of their own: a serializer is shared by
        // every thread that handles its type.
        protected static short readShort(InputStream s) throws IOException {
            // QWBitConverter decodes the two bytes; writeShort encodes with the same converter, so
            // both sides agree on byte order.
            byte[] bufferIn = new byte[2];
            BlockingReader.read(s, bufferIn, 0, 2);
            return QWBitConverter.toShort(bufferIn, 0);
        }

        /**
         * readFully throws EOFException if the file ends before both bytes are read.
         */
        protected static short readShort(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[2];
            s.readFully(bufferIn, 0, 2);
            return QWBitConverter.toShort(bufferIn, 0);
        }

        /**
         * Four bytes; used for int fields, enum ordinals and the widest length prefix.
         */
        protected static int readInt(InputStream s) throws IOException {
            byte[] bufferIn = new byte[4];
            BlockingReader.read(s, bufferIn, 0, 4);
            return QWBitConverter.toInt(bufferIn, 0);
        }

        /**
         * Same four-byte decoding, taken from the file at its current pointer.
         */
        protected static int readInt(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[4];
            s.readFully(bufferIn, 0, 4);
            return QWBitConverter.toInt(bufferIn, 0);
        }

        /**
         * Eight bytes; also reads the present/absent marker in front of nullable nested objects.
         */
        protected static long readLong(InputStream s) throws IOException {
            byte[] bufferIn = new byte[8];
            BlockingReader.read(s, bufferIn, 0, 8);
            return QWBitConverter.toLong(bufferIn, 0);
        }

        /**
         * Same eight-byte decoding for the file variant.
         */
        protected static long readLong(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[8];
            s.readFully(bufferIn, 0, 8);
            return QWBitConverter.toLong(bufferIn, 0);
        }

        /**
         * The eight bytes are the raw IEEE 754 bit pattern, so the value round-trips exactly: 1.0
         * arrives as the long 0x3FF0000000000000 and longBitsToDouble turns it back into 1.0.
         */
        protected static double readDouble(InputStream s) throws IOException {
            byte[] bufferIn = new byte[8];
            BlockingReader.read(s, bufferIn, 0, 8);

            long l = QWBitConverter.toLong(bufferIn, 0);
            return Double.longBitsToDouble(l);
        }

        /**
         * File variant of the same bit-pattern decoding.
         */
        protected static double readDouble(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[8];
            s.readFully(bufferIn, 0, 8);

            long l = QWBitConverter.toLong(bufferIn, 0);
            return Double.longBitsToDouble(l);
        }

        /**
         * Same idea on four bytes: 1.0f arrives as the int 0x3F800000.
         */
        protected static float readFloat(InputStream s) throws IOException {
            byte[] bufferIn = new byte[4];
            BlockingReader.read(s, bufferIn, 0, 4);

            int i = QWBitConverter.toInt(bufferIn, 0);
            return Float.intBitsToFloat(i);
        }

        /**
         * File variant of the four-byte float decoding.
         */
        protected static float readFloat(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[4];
            s.readFully(bufferIn, 0, 4);

            int i = QWBitConverter.toInt(bufferIn, 0);
            return Float.intBitsToFloat(i);
        }

        /**
         * A char travels as the 16 bits of a short, and casting the signed short back to char
         * restores the original code unit: short -1 becomes U+FFFF.
         */
        protected static char readChar(InputStream s) throws IOException {
            byte[] bufferIn = new byte[2];
            BlockingReader.read(s, bufferIn, 0, 2);

            short i = QWBitConverter.toShort(bufferIn, 0);
            return (char) i;
        }

        /**
         * File variant of the two-byte char decoding.
         */
        protected static char readChar(RandomAccessFile s) throws IOException {
            byte[] bufferIn = new byte[2];
            s.readFully(bufferIn, 0, 2);

            short i = QWBitConverter.toShort(bufferIn, 0);
            return (char) i;
        }

        /**
         * One byte. For data, read returns 0 to 255, so the char lands in that range; this pairs
         * with writeCharSingle, which keeps only the low eight bits.
         */
        protected static char readCharSingle(InputStream s) throws IOException {
            int i = s.read();
            return (char) i;
        }

        /**
         * File variant of the single-byte char.
         */
        protected static char readCharSingle(RandomAccessFile s) throws IOException {
            int i = s.read();
            return (char) i;
        }

        /**
         * Any non-zero byte counts as true, not only the 1 that writeBoolean produces.
         */
        protected static boolean readBoolean(InputStream s) throws IOException {
            int i = s.read();
            return i != 0; //1 - true, 0 - false
        }

        /**
         * Same rule for the file variant: only a zero byte reads as false.
         */
        protected static boolean readBoolean(RandomAccessFile s) throws IOException {
            int i = s.read();
            return i != 0; //1 - true, 0 - false
        }

        /**
         * Decodes a string in the layout writeString produces. With fixedLength there is no prefix
         * and exactly maxLength bytes follow; otherwise a prefix sized by maxLength gives the byte
         * count or the null marker. maxLength counts encoded bytes, not characters, so under UTF-8
         * a limit of 10 holds ten ASCII letters but only three three-byte characters.
         */
        protected static String readString(
                InputStream s,
                Charset charset,
                int maxLength,
                boolean fixedLength,
                boolean autoIntern)
                throws QWSerializationException, IllegalAccessException, IOException {
            int nLen;
            if (fixedLength) {
                // Fixed-length strings store no prefix; the reader takes the configured size as
                // the byte count.
                nLen = maxLength;
            } else {
                // The three branches must mirror writeString exactly. With maxLength below 255 a
                // real length is at most 254, so 0xff is free to mean null; the same holds for
                // 0xffff when maxLength is below 65535.
                if (maxLength < 255) {
                    nLen = s.read();
                    if (nLen == 0xff) {
                        nLen = -1;
                    }
                } else if (maxLength < 65535) {
                    short n = readShort(s);
                    // The mask turns the signed short into 0 to 65535: a stored length of 40000
                    // comes back from readShort as -25536, and the mask restores 40000.
                    nLen = n & 0xffff;
                    if (nLen == 0xffff) {
                        nLen = -1;
                    }
                } else {
                    // In the four-byte form, -1 (what writeString writes for null) reaches the
                    // null branch below; other negative values are rejected by the range check.
                    nLen = readInt(s);
                    //no cutoff
                }
            }

            String ret;
            if (nLen == -1) {
                ret = null;
            } else {
                // The limit is checked before allocation, so a corrupt prefix cannot make the
                // reader allocate more than maxLength bytes.
                if (nLen < 0 || nLen > maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                }

                // mark at position 0, then reset after put, moves the position back to the start
                // while the limit stays at nLen, so decode sees exactly the nLen bytes just read.
                ByteBuffer b = ByteBuffer.allocate(nLen);
                ((Buffer) b).mark();

                byte[] buffer = new byte[nLen];

                BlockingReader.read(s, buffer, 0, nLen);
                b.put(buffer);

                ((Buffer) b).reset();

                // Charset.decode replaces malformed input instead of throwing, so bad bytes yield
                // replacement characters rather than an exception.
                CharBuffer result = charset.decode(b);
                ret = result.toString();

                // Interning makes equal decoded strings share one pooled instance, at the cost of
                // a string-pool lookup on each read.
                if (autoIntern) {
                    ret = ret.intern();
                }
            }
            return ret;
        }

        /**
         * Same layout and checks as the stream variant; here the bytes are read with readFully
         * before being copied into the buffer.
         */
        protected static String readString(
                RandomAccessFile s,
                Charset charset,
                int maxLength,
                boolean fixedLength,
                boolean autoIntern)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The prefix width follows the same maxLength thresholds as the stream variant and
            // writeString.
            int nLen;
            if (fixedLength) {
                nLen = maxLength;
            } else {
                if (maxLength < 255) {
                    nLen = s.read();
                    if (nLen == 0xff) {
                        nLen = -1;
                    }
                } else if (maxLength < 65535) {
                    short n = readShort(s);
                    nLen = n & 0xffff;
                    if (nLen == 0xffff) {
                        nLen = -1;
                    }
                } else {
                    nLen = readInt(s);
                    //no cutoff
                }
            }

            String ret;
            if (nLen == -1) {
                ret = null;
            } else {
                // Same bound as the stream variant: -1 was handled as null above, and any other
                // negative value or one above maxLength throws.
                if (nLen < 0 || nLen > maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                }

                // readFully throws EOFException if fewer than nLen bytes remain in the file.
                byte[] buffer = new byte[nLen];
                s.readFully(buffer, 0, nLen);

                ByteBuffer b = ByteBuffer.allocate(nLen);
                ((Buffer) b).mark();

                b.put(buffer);

                ((Buffer) b).reset();

                CharBuffer result = charset.decode(b);
                ret = result.toString();

                if (autoIntern) {
                    ret = ret.intern();
                }
            }
            return ret;
        }

        /**
         * copyBytes fills the two bytes. Every multi-byte value in this format goes through
         * QWBitConverter, which readShort also uses.
         */
        protected static void writeShort(short value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[2];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 2);
        }

        /**
         * File variant; writes at the current file pointer and advances it by two.
         */
        protected static void writeShort(short value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[2];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 2);
        }

        /**
         * Also used for lengths when maxLength is 65535 or more, and for enum ordinals.
         */
        protected static void writeInt(int value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[4];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 4);
        }

        protected static void writeInt(int value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[4];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 4);
        }

        /**
         * Eight bytes; also used for the 0 or 1 marker in front of nullable nested objects.
         */
        protected static void writeLong(long value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[8];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 8);
        }

        protected static void writeLong(long value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[8];
            QWBitConverter.copyBytes(value, bufferOut, 0);
            s.write(bufferOut, 0, 8);
        }

        /**
         * doubleToLongBits collapses every NaN to one canonical pattern, so all NaNs are written
         * with the same eight bytes; other values keep their exact bits.
         */
        protected static void writeDouble(double value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[8];
            long l = Double.doubleToLongBits(value);
            QWBitConverter.copyBytes(l, bufferOut, 0);
            s.write(bufferOut, 0, 8);
        }

        protected static void writeDouble(double value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[8];
            long l = Double.doubleToLongBits(value);
            QWBitConverter.copyBytes(l, bufferOut, 0);
            s.write(bufferOut, 0, 8);
        }

        /**
         * floatToIntBits likewise writes one canonical NaN; other floats keep their exact
         * four-byte pattern.
         */
        protected static void writeFloat(float value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[4];
            int l = Float.floatToIntBits(value);
            QWBitConverter.copyBytes(l, bufferOut, 0);
            s.write(bufferOut, 0, 4);
        }

        protected static void writeFloat(float value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[4];
            int l = Float.floatToIntBits(value);
            QWBitConverter.copyBytes(l, bufferOut, 0);
            s.write(bufferOut, 0, 4);
        }

        /**
         * The cast to short keeps all 16 bits, so any char, including U+FFFF, round-trips through
         * readChar.
         */
        protected static void writeChar(char value, OutputStream s)
                throws IOException {
            byte[] bufferOut = new byte[2];
            short i = (short) value;

            QWBitConverter.copyBytes(i, bufferOut, 0);
            s.write(bufferOut, 0, 2);
        }

        protected static void writeChar(char value, RandomAccessFile s)
                throws IOException {
            byte[] bufferOut = new byte[2];
            short i = (short) value;

            QWBitConverter.copyBytes(i, bufferOut, 0);
            s.write(bufferOut, 0, 2);
        }

        /**
         * The byte cast and OutputStream.write both keep only the low eight bits: 'A' (65)
         * round-trips, but U+20AC is written as 0xAC and reads back as U+00AC.
         */
        protected static void writeCharSingle(char value, OutputStream s) throws IOException {
            int i = (byte) value;
            s.write(i);
        }

        /**
         * File variant; RandomAccessFile.write(int) also writes only the low eight bits.
         */
        protected static void writeCharSingle(char value, RandomAccessFile s) throws IOException {
            int i = (byte) value;
            s.write(i);
        }

        /**
         * One byte per boolean: 1 for true, 0 for false.
         */
        protected static void writeBoolean(boolean value, OutputStream s) throws IOException {
            //we can interpret these as bytes
            if (value) {
                s.write(1);
            } else {
                s.write(0);
            }
        }

        /**
         * File variant of the one-byte boolean.
         */
        protected static void writeBoolean(boolean value, RandomAccessFile s) throws IOException {
            //we can interpret these as bytes
            if (value) {
                s.write(1);
            } else {
                s.write(0);
            }
        }

        /**
         * Encodes v with the charset and enforces maxLength on the encoded byte count.
         * Fixed-length strings must encode to exactly maxLength bytes and cannot be null, since
         * there is no prefix to carry a null marker, and no padding is added here. Variable-length
         * strings get a prefix of one byte (maxLength below 255), two bytes (below 65535) or four
         * bytes, then the bytes. Example: maxLength 100 and UTF-8 "héllo" encode to six bytes, so
         * the output is the byte 6 followed by those six bytes.
         */
        protected static void writeString(
                String v,
                OutputStream s,
                Charset charset,
                int maxLength,
                boolean fixedLength)
                throws QWSerializationException, IllegalAccessException, IOException {
            if (fixedLength) {
                if (v == null) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_IS_NULL);
                } else {
                    // Charset.encode replaces unmappable characters instead of throwing, so the
                    // length checked is that of the replaced text.
                    ByteBuffer b = charset.encode(v);
                    // limit() is the number of encoded bytes, while the backing array may be
                    // longer, so only that many bytes are copied out.
                    byte[] buffer = new byte[b.limit()];
                    b.get(buffer);

                    if (buffer.length != maxLength) {
                        throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                    }

                    s.write(buffer, 0, buffer.length);
                }
            } else {
                if (v != null) {
                    ByteBuffer b = charset.encode(v);
                    byte[] buffer = new byte[b.limit()];
                    b.get(buffer);

                    // The limit check runs before anything is written, so an oversize string makes
                    // this field write nothing.
                    if (buffer.length > maxLength) {
                        throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                    }

                    // The check above keeps the length at most maxLength, so a one-byte prefix
                    // never reaches 255 and a two-byte prefix never reaches 65535; those values
                    // stay free for null.
                    if (maxLength < 255) {
                        s.write(buffer.length);
                    } else if (maxLength < 65535) {
                        // Lengths from 32768 to 65534 become negative shorts here; the reader's
                        // 0xffff mask recovers them.
                        short l = (short) buffer.length;
                        writeShort(l, s);
                    } else {
                        writeInt(buffer.length, s);
                    }

                    // An empty string writes only its prefix of 0, which reads back as an empty
                    // string rather than null.
                    if (buffer.length > 0) {
                        s.write(buffer, 0, buffer.length);
                    }
                } else {
                    // The null marker has the same width as a length prefix; 0xffffffff is -1 as
                    // an int, which readString maps to null.
                    if (maxLength < 255) {
                        s.write(0xff);
                    } else if (maxLength < 65535) {
                        short l = (short) 0xffff;
                        writeShort(l, s);
                    } else {
                        writeInt(0xffffffff, s);
                    }
                }
            }
        }

        /**
         * Mirror of the stream variant, writing through the RandomAccessFile at its current
         * pointer; reads of the file must use the same settings.
         */
        protected static void writeString(
                String v,
                RandomAccessFile s,
                Charset charset,
                int maxLength,
                boolean fixedLength)
                throws QWSerializationException, IllegalAccessException, IOException {
            if (fixedLength) {
                if (v == null) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_IS_NULL);
                } else {
                    ByteBuffer b = charset.encode(v);
                    byte[] buffer = new byte[b.limit()];
                    b.get(buffer);

                    if (buffer.length != maxLength) {
                        throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                    }

                    s.write(buffer, 0, buffer.length);
                }
            } else {
                if (v != null) {
                    ByteBuffer b = charset.encode(v);
                    byte[] buffer = new byte[b.limit()];
                    b.get(buffer);

                    if (buffer.length > maxLength) {
                        throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                    }

                    if (maxLength < 255) {
                        s.write(buffer.length);
                    } else if (maxLength < 65535) {
                        short l = (short) buffer.length;
                        writeShort(l, s);
                    } else {
                        writeInt(buffer.length, s);
                    }

                    if (buffer.length > 0) {
                        s.write(buffer, 0, buffer.length);
                    }
                } else {
                    if (maxLength < 255) {
                        s.write(0xff);
                    } else if (maxLength < 65535) {
                        short l = (short) 0xffff;
                        writeShort(l, s);
                    } else {
                        writeInt(0xffffffff, s);
                    }
                }
            }
        }
    }

    /**
     * Shared count handling for array fields. maxLength bounds the element count, not bytes, and
     * picks the prefix width; fixedLength means no prefix and exactly maxLength elements, with
     * null not allowed.
     */
    private abstract static class FieldSerializerArray extends FieldSerializer {
        // array properties
        protected boolean fixedLength;
        /**
         * Integer.MAX_VALUE when the field has no array annotation, which selects the four-byte
         * count prefix.
         */
        protected int maxLength;

        /**
         * Settings come from the array annotation, or from the defaults in buildList when it is
         * absent.
         */
        public FieldSerializerArray(Field field, int maxLength, boolean fixedLength) {
            super(field);
            this.fixedLength = fixedLength;
            this.maxLength = maxLength;
        }

        /**
         * Any negative length writes the null marker; the subclasses pass -1 for a null array. A
         * non-negative length above maxLength throws before anything is written.
         */
        protected void writeLength(int length, OutputStream s)
                throws IOException, QWSerializationException {
            if (length >= 0) {
                if (length > maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                }

                if (maxLength < 255) {
                    s.write(length);
                } else if (maxLength < 65535) {
                    // Counts from 32768 to 65534 wrap to negative shorts; readLength masks them
                    // back.
                    short l = (short) length;
                    writeShort(l, s);
                } else {
                    writeInt(length, s);
                }
            } else {
                // All-ones marker in the same width as a count, so the reader can tell null from
                // every legal count.
                if (maxLength < 255) {
                    s.write(0xff);
                } else if (maxLength < 65535) {
                    short l = (short) 0xffff;
                    writeShort(l, s);
                } else {
                    writeInt(0xffffffff, s);
                }
            }
        }

        /**
         * Same encoding as the stream overload, written at the file's current pointer.
         */
        protected void writeLength(int length, RandomAccessFile s)
                throws IOException, QWSerializationException {
            if (length >= 0) {
                if (length > maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
                }

                if (maxLength < 255) {
                    s.write(length);
                } else if (maxLength < 65535) {
                    short l = (short) length;
                    writeShort(l, s);
                } else {
                    writeInt(length, s);
                }
            } else {
                if (maxLength < 255) {
                    s.write(0xff);
                } else if (maxLength < 65535) {
                    short l = (short) 0xffff;
                    writeShort(l, s);
                } else {
                    writeInt(0xffffffff, s);
                }
            }
        }

        /**
         * Returns -1 for a null array, otherwise a count from 0 to maxLength.
         */
        protected int readLength(InputStream s) throws IOException, QWSerializationException {
            int nLen;
            if (maxLength < 255) {
                nLen = s.read();
                if (nLen == 0xff) {
                    nLen = -1;
                }
            } else if (maxLength < 65535) {
                short n = readShort(s);
                nLen = n & 0xffff;
                if (nLen == 0xffff) {
                    nLen = -1;
                }
            } else {
                nLen = readInt(s);
            }
            // Covers the four-byte form, where any int can arrive: -1 is null, and anything below
            // it or above maxLength throws before a caller allocates an array of that size.
            if (nLen < -1 || nLen > maxLength) {
                throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
            }
            return nLen;
        }

        /**
         * File variant with the same widths, null markers and bounds.
         */
        protected int readLength(RandomAccessFile s) throws IOException, QWSerializationException {
            int nLen;
            if (maxLength < 255) {
                nLen = s.read();
                if (nLen == 0xff) {
                    nLen = -1;
                }
            } else if (maxLength < 65535) {
                short n = readShort(s);
                nLen = n & 0xffff;
                if (nLen == 0xffff) {
                    nLen = -1;
                }
            } else {
                nLen = readInt(s);
            }
            if (nLen < -1 || nLen > maxLength) {
                throw new QWSerializationException(ErrorInfo.ERR_ARRAY_LENGTH_EXCEEDS_LIMIT);
            }
            return nLen;
        }
    }

    /**
     * Two levels of limits: the inherited maxLength and fixedLength apply to the element count,
     * while stringMaxLength and stringFixedLength apply to each element's encoded bytes, exactly
     * as for a single String field.
     */
    private static class FieldSerializerStringArray extends FieldSerializerArray {

        /**
         * Charset for every element; UTF-8 unless the field carries a string annotation.
         */
        private Charset charset;
        /**
         * Byte limit per element; it also sets each element's prefix width, separate from the
         * count prefix.
         */
        private int stringMaxLength;
        private boolean stringFixedLength;
        private boolean autoIntern;

        public FieldSerializerStringArray(
                Field field,
                int maxLength,
                boolean fixedLength,
                Charset stringCharset,
                int stringMaxLength,
                boolean stringFixedLength,
                boolean autoIntern) {
            // Count settings go to the base class; the string settings are kept here.
            super(field, maxLength, fixedLength);

            this.charset = stringCharset;
            this.stringMaxLength = stringMaxLength;
            this.stringFixedLength = stringFixedLength;
            this.autoIntern = autoIntern;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // Fixed-length arrays write no count, so the reader assumes maxLength elements; a null
            // array or one of another size is rejected.
            String[] data = (String[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            // Each element goes through writeString with its own prefix, so null elements are
            // allowed unless stringFixedLength is set. Example with default settings, {"a", null}:
            // a four-byte count 2, a four-byte length 1, the byte for 'a', then the four-byte null
            // marker.
            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeString(data[i], s, charset, stringMaxLength, stringFixedLength);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // File variant with the same count rules and per-element encoding.
            String[] data = (String[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeString(data[i], s, charset, stringMaxLength, stringFixedLength);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // Stays null when readLength returns the null marker, so the field is set to null; a
            // count of 0 gives an empty array instead.
            String[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            // The count is at most maxLength here, because readLength checks it, or equals
            // maxLength for fixed-length arrays.
            if (length >= 0) {
                data = new String[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readString(s, charset, stringMaxLength, stringFixedLength, autoIntern);
                }
            }

            // The new array replaces whatever array the constructor had put in the field.
            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            String[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new String[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readString(s, charset, stringMaxLength, stringFixedLength, autoIntern);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Writes the bytes in one call instead of element by element; on the wire this is the count
     * prefix followed by the raw bytes.
     */
    private static class FieldSerializerByteArray extends FieldSerializerArray {

        public FieldSerializerByteArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            byte[] data = (byte[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            // An empty array writes only the count 0, and reads back as an empty array.
            if (data != null && data.length > 0) {
                //must write both length and data
                s.write(data);
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            byte[] data = (byte[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                s.write(data);
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            byte[] data = null;
            int length;

            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new byte[length];
                // The array is filled straight from the stream, with no per-element decoding.
                BlockingReader.read(s, data, 0, length);
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            byte[] data = null;
            int length;

            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new byte[length];
                // readFully throws EOFException if fewer bytes remain than the count promised.
                s.readFully(data, 0, length);
            }

            field.set(o, data);
        }
    }

    /**
     * Two bytes per element through writeShort and readShort, after the count prefix handled by
     * FieldSerializerArray.
     */
    private static class FieldSerializerShortArray extends FieldSerializerArray {

        public FieldSerializerShortArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The field is cast to short[]; buildList creates this handler only for fields of that
            // type.
            short[] data = (short[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeShort(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short[] data = (short[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeShort(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            // Fixed-length arrays always come back with maxLength elements; a variable-length
            // array with count 0 comes back empty, not null.
            if (length >= 0) {
                data = new short[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readShort(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new short[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readShort(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Four bytes per element. Example with no array annotation: {7, 8} writes a four-byte count 2
     * followed by two four-byte values, twelve bytes in all.
     */
    private static class FieldSerializerIntArray extends FieldSerializerArray {

        public FieldSerializerIntArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // With fixedLength the output is only the elements, so a fixed array of 3 ints takes
            // exactly 12 bytes.
            int[] data = (int[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeInt(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int[] data = (int[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeInt(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            // Each element consumes four bytes in order, so the stream position after the loop is
            // 4 × length bytes past the count.
            if (length >= 0) {
                data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readInt(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readInt(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Elements are written as their four-byte ordinals. On read, each ordinal is looked up in
     * constants, and the array is created with enumType as its component type.
     */
    private static class FieldSerializerEnumArray extends FieldSerializerArray {

        /**
         * The enum's constants, indexed by ordinal; inserting or reordering constants changes what
         * stored ordinals mean.
         */
        private Object[] constants;
        /**
         * Component type of the field's array, used so that field.set receives an array of the
         * declared type.
         */
        private Class<?> enumType;

        public FieldSerializerEnumArray(Field field, int maxLength, boolean fixedLength, Object[] constants, Class<?> enumType) {
            super(field, maxLength, fixedLength);
            this.constants = constants;
            this.enumType = enumType;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // Read as Object because the component type is only known at runtime;
            // java.lang.reflect.Array supplies the length and the elements.
            Object data = field.get(o);

            int length = -1;
            if (data != null) {
                length = Array.getLength(data);
            }

            if (fixedLength) {
                if (data == null || length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(length, s);
                }
            }

            if (data != null && length > 0) {
                //must write both length and data
                for (int i = 0; i < length; i++) {
                    // Elements carry no null marker; each must be a constant so that ordinal() can
                    // be called on it.
                    Enum<?> v = (Enum<?>) Array.get(data, i);

                    writeInt(v.ordinal(), s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = field.get(o);

            int length = -1;
            if (data != null) {
                length = Array.getLength(data);
            }

            if (fixedLength) {
                if (data == null || length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(length, s);
                }
            }

            if (data != null && length > 0) {
                //must write both length and data
                for (int i = 0; i < length; i++) {
                    Enum<?> v = (Enum<?>) Array.get(data, i);

                    writeInt(v.ordinal(), s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = null;
            int length;

            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                // Array.newInstance makes an array of the real enum type; an Object[] would not be
                // assignable to the field, and field.set would throw.
                data = Array.newInstance(enumType, length);

                for (int i = 0; i < length; i++) {
                    int token = readInt(s);
                    // Ordinals outside the current constants, for example 5 for an enum with three
                    // values, throw instead of indexing past the array.
                    if (token < 0 || token >= constants.length)
                        throw new QWSerializationException("Enum ordinal out of range: " + token);
                    //no null case..
                    Array.set(data, i, constants[token]);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = null;
            int length;

            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = Array.newInstance(enumType, length);

                for (int i = 0; i < length; i++) {
                    int token = readInt(s);
                    if (token < 0 || token >= constants.length)
                        throw new QWSerializationException("Enum ordinal out of range: " + token);
                    //no null case..
                    Array.set(data, i, constants[token]);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Eight bytes per element through writeLong and readLong.
     */
    private static class FieldSerializerLongArray extends FieldSerializerArray {

        public FieldSerializerLongArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long[] data = (long[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeLong(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long[] data = (long[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeLong(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readLong(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readLong(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Each element keeps its exact bit pattern through writeDouble, eight bytes apiece.
     */
    private static class FieldSerializerDoubleArray extends FieldSerializerArray {

        public FieldSerializerDoubleArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The field is cast to double[]; buildList picks this handler only for that component
            // type.
            double[] data = (double[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeDouble(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double[] data = (double[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeDouble(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new double[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readDouble(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new double[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readDouble(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Four bytes per element, keeping the float's exact bit pattern.
     */
    private static class FieldSerializerFloatArray extends FieldSerializerArray {

        public FieldSerializerFloatArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float[] data = (float[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeFloat(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float[] data = (float[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeFloat(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new float[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readFloat(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new float[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readFloat(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Default for char arrays: two bytes per element, the full UTF-16 code unit.
     */
    private static class FieldSerializerCharArray extends FieldSerializerArray {

        public FieldSerializerCharArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = (char[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    // Same two-byte encoding as a single char field, repeated for each element.
                    writeChar(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = (char[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeChar(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new char[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readChar(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new char[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readChar(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * Chosen when the field carries the single-byte-char annotation: one byte per element, so only
     * chars 0 to 255 survive unchanged. The count prefix is the same as for the other arrays.
     */
    private static class FieldSerializerCharSingleArray extends FieldSerializerArray {

        public FieldSerializerCharSingleArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = (char[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    // Only the low eight bits of each char are written.
                    writeCharSingle(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = (char[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeCharSingle(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new char[length];
                for (int i = 0; i < length; i++) {
                    // Each byte read becomes a char from 0 to 255.
                    data[i] = readCharSingle(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new char[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readCharSingle(s);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * One byte per element, 1 or 0; on read any non-zero byte is true.
     */
    private static class FieldSerializerBooleanArray extends FieldSerializerArray {

        public FieldSerializerBooleanArray(Field field, int maxLength, boolean fixedLength) {
            super(field, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean[] data = (boolean[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    // Each boolean takes one full byte; booleans are not packed into bits.
                    writeBoolean(data[i], s);
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean[] data = (boolean[]) field.get(o);

            if (fixedLength) {
                if (data == null || data.length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(data.length, s);
                }
            }

            if (data != null && data.length > 0) {
                //must write both length and data
                for (int i = 0; i < data.length; i++) {
                    writeBoolean(data[i], s);
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new boolean[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readBoolean(s);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean[] data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = new boolean[length];
                for (int i = 0; i < length; i++) {
                    data[i] = readBoolean(s);
                }
            }

            field.set(o, data);
        }
    }

    // array of objects
    private static class FieldSerializerObjectArray extends FieldSerializerArray {

        /**
         * Serializer for the component type, taken from the factory cache during init.
         */
        private QWObjectSerializer serializer;
        /**
         * Rejects null elements while still writing the eight-byte marker for each element.
         */
        private boolean nonNull;
        /**
         * Drops the per-element marker entirely; elements must be present, so null is rejected.
         */
        private boolean valueType;

        public FieldSerializerObjectArray(
                Field field,
                int maxLength,
                boolean fixedLength,
                QWObjectSerializer serializer,
                boolean nonNull,
                boolean valueType) {
            super(field, maxLength, fixedLength);

            this.serializer = serializer;
            this.nonNull = nonNull;
            this.valueType = valueType;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = field.get(o);

            int length = -1;
            if (data != null) {
                length = Array.getLength(data);
            }

            if (fixedLength) {
                if (data == null || length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(length, s);
                }
            }

            if (data != null && length > 0) {
                //must write both length and data
                for (int i = 0; i < length; i++) {
                    // For each element, valueType writes only the nested object's fields;
                    // otherwise an eight-byte marker, 0 for null or 1 for present, comes first,
                    // followed by the fields when present. Example without options, {x, null}: the
                    // count 2, then 1 and x's fields, then 0.
                    Object v = Array.get(data, i);
                    if (v == null) {
                        if (nonNull || valueType) {
                            throw new QWSerializationException(ErrorInfo.ERROR_NULL_POINTER);
                        } else {
                            if (!valueType) {
                                writeLong(0, s);
                            }
                        }
                    } else {
                        //no null
                        if (!valueType) {
                            writeLong(1, s);
                        }

                        // Nested fields go straight to the same stream, so each element sits
                        // inline between this object's other fields.
                        serializer.serialize(v, s);
                    }
                }
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = field.get(o);

            int length = -1;
            if (data != null) {
                length = Array.getLength(data);
            }

            if (fixedLength) {
                if (data == null || length != maxLength) {
                    throw new QWSerializationException(ErrorInfo.ERR_ARRAY_FIXED_LENGTH_INVALID_LENGTH);
                }
            } else {
                if (data == null) {
                    writeLength(-1, s);
                } else {
                    writeLength(length, s);
                }
            }

            if (data != null && length > 0) {
                //must write both length and data
                for (int i = 0; i < length; i++) {
                    // File variant, with the same marker rules for each element.
                    Object v = Array.get(data, i);
                    if (v == null) {
                        if (nonNull || valueType) {
                            throw new QWSerializationException(ErrorInfo.ERROR_NULL_POINTER);
                        } else {
                            if (!valueType) {
                                writeLong(0, s);
                            }
                        }
                    } else {
                        //no null
                        if (!valueType) {
                            writeLong(1, s);
                        }

                        serializer.serialize(v, s);
                    }
                }
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                // The component class recorded in the nested serializer makes an array of the
                // declared element type, which field.set accepts.
                data = Array.newInstance(serializer.getObjectType(), length);

                for (int i = 0; i < length; i++) {
                    Object o1;
                    if (!valueType) {
                        o1 = null;
                        // Any non-zero marker means present, matching the 1 written above; a 0
                        // leaves the slot null.
                        if (readLong(s) != 0) {
                            o1 = serializer.deserialize(s);
                        }
                    } else {
                        // valueType elements have no marker; the reader must use the same
                        // valueType setting as the writer, or the stream goes out of step.
                        o1 = serializer.deserialize(s);
                    }
                    Array.set(data, i, o1);
                }
            }

            field.set(o, data);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object data = null;

            int length;
            if (!fixedLength) {
                length = readLength(s);
            } else {
                length = maxLength;
            }

            if (length >= 0) {
                data = Array.newInstance(serializer.getObjectType(), length);

                for (int i = 0; i < length; i++) {
                    Object o1;
                    if (!valueType) {
                        o1 = null;
                        if (readLong(s) != 0) {
                            o1 = serializer.deserialize(s);
                        }
                    } else {
                        o1 = serializer.deserialize(s);
                    }
                    Array.set(data, i, o1);
                }
            }

            field.set(o, data);
        }
    }

    /**
     * The scalar handlers read the field with the typed getter, avoiding boxing, and write it with
     * the matching helper; deserialize reverses the two steps.
     */
    private static class FieldSerializerDouble extends FieldSerializer {
        public FieldSerializerDouble(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // getDouble throws IllegalArgumentException if o is not an instance of the field's
            // declaring class.
            double d = field.getDouble(o);
            writeDouble(d, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double d = field.getDouble(o);
            writeDouble(d, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double d = readDouble(s);
            field.setDouble(o, d);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            double d = readDouble(s);
            field.setDouble(o, d);
        }
    }

    /**
     * Four bytes per int field.
     */
    private static class FieldSerializerInt extends FieldSerializer {
        public FieldSerializerInt(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = field.getInt(o);
            writeInt(i, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = field.getInt(o);
            writeInt(i, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = readInt(s);
            field.setInt(o, i);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = readInt(s);
            field.setInt(o, i);
        }
    }

    /**
     * Eight bytes per long field.
     */
    private static class FieldSerializerLong extends FieldSerializer {
        public FieldSerializerLong(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long l = field.getLong(o);
            writeLong(l, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long l = field.getLong(o);
            writeLong(l, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long l = readLong(s);
            field.setLong(o, l);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            long l = readLong(s);
            field.setLong(o, l);
        }
    }

    /**
     * Four bytes per float field, with the exact bit pattern.
     */
    private static class FieldSerializerFloat extends FieldSerializer {
        public FieldSerializerFloat(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float f = field.getFloat(o);
            writeFloat(f, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float f = field.getFloat(o);
            writeFloat(f, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float f = readFloat(s);
            field.setFloat(o, f);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            float f = readFloat(s);
            field.setFloat(o, f);
        }
    }

    /**
     * Default for char fields: two bytes, the full code unit.
     */
    private static class FieldSerializerChar extends FieldSerializer {
        public FieldSerializerChar(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = field.getChar(o);
            writeChar(c, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = field.getChar(o);
            writeChar(c, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = readChar(s);
            field.setChar(o, c);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = readChar(s);
            field.setChar(o, c);
        }
    }

    /**
     * Used for char fields that carry the single-byte-char annotation: one byte, low eight bits
     * only.
     */
    private static class FieldSerializerCharSingle extends FieldSerializer {

        public FieldSerializerCharSingle(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = field.getChar(o);
            writeCharSingle(c, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = field.getChar(o);
            writeCharSingle(c, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = readCharSingle(s);
            field.setChar(o, c);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            char c = readCharSingle(s);
            field.setChar(o, c);
        }
    }

    /**
     * One byte per boolean field.
     */
    private static class FieldSerializerBoolean extends FieldSerializer {

        public FieldSerializerBoolean(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean b = field.getBoolean(o);
            writeBoolean(b, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean b = field.getBoolean(o);
            writeBoolean(b, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean b = readBoolean(s);
            field.setBoolean(o, b);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            boolean b = readBoolean(s);
            field.setBoolean(o, b);
        }
    }

    /**
     * Holds the per-field string settings. Without a string annotation these are UTF-8, a limit of
     * Integer.MAX_VALUE (four-byte prefix), variable length and no interning.
     */
    private static class FieldSerializerString extends FieldSerializer {
        // string properties
        private Charset charset;
        private int maxLength;
        private boolean fixedLength;
        private boolean autoIntern;

        public FieldSerializerString(
                Field field,
                Charset charset,
                int maxLength,
                boolean fixedLength,
                boolean autoIntern) {
            super(field);

            this.charset = charset;
            this.maxLength = maxLength;
            this.fixedLength = fixedLength;
            this.autoIntern = autoIntern;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The value may be null unless fixedLength is set; writeString encodes null as the
            // marker.
            String v = (String) field.get(o);
            writeString(v, s, charset, maxLength, fixedLength);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            String v = (String) field.get(o);
            writeString(v, s, charset, maxLength, fixedLength);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // A null marker sets the field to null, overwriting any default the no-arg constructor
            // gave it.
            field.set(o, readString(s, charset, maxLength, fixedLength, autoIntern));
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            field.set(o, readString(s, charset, maxLength, fixedLength, autoIntern));
        }
    }

    /**
     * One byte per byte field; write(int) keeps the low eight bits.
     */
    private static class FieldSerializerByte extends FieldSerializer {

        public FieldSerializerByte(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The byte widens to an int with its sign, which write truncates back to the same
            // eight bits.
            byte i = field.getByte(o);
            s.write(i);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            byte i = field.getByte(o);
            s.write(i);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // read returns 0 to 255, and the byte cast restores the sign: -1 is written as 0xFF,
            // read as 255 and cast back to -1.
            int i = s.read();
            field.setByte(o, (byte) i);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = s.read();
            field.setByte(o, (byte) i);
        }
    }

    /**
     * Two bytes per short field.
     */
    private static class FieldSerializerShort extends FieldSerializer {
        public FieldSerializerShort(Field field) {
            super(field);
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short i = field.getShort(o);
            writeShort(i, s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short i = field.getShort(o);
            writeShort(i, s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short i = readShort(s);
            field.setShort(o, i);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            short i = readShort(s);
            field.setShort(o, i);
        }
    }

    /**
     * Nested object field: by default an eight-byte marker precedes the nested fields. nonNull
     * keeps the marker but rejects null; valueType drops the marker and also rejects null. Writer
     * and reader must agree on valueType, because it alone decides whether the marker is on the
     * wire.
     */
    private static class FieldSerializerObject extends FieldSerializer {
        private QWObjectSerializer serializer;
        private boolean nonNull;
        private boolean valueType;

        public FieldSerializerObject(
                Field field,
                QWObjectSerializer serializer,
                boolean nonNull,
                boolean valueType) {
            super(field);

            this.serializer = serializer;
            this.nonNull = nonNull;
            this.valueType = valueType;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // The nested serializer is the one for the declared field type, so an instance of a
            // subclass is written with the declared type's fields only and reads back as the
            // declared type.
            Object v = field.get(o);
            if (v == null) {
                if (nonNull || valueType) {
                    throw new QWSerializationException(ErrorInfo.ERROR_NULL_POINTER);
                } else {
                    //null flag
                    writeLong(0, s);
                }
            } else {
                if (!valueType) {
                    //not null flag
                    writeLong(1, s);
                }

                serializer.serialize(v, s);
            }
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object v = field.get(o);
            if (v == null) {
                if (nonNull || valueType) {
                    throw new QWSerializationException(ErrorInfo.ERROR_NULL_POINTER);
                } else {
                    //null flag
                    writeLong(0, s);
                }
            } else {
                if (!valueType) {
                    //not null flag
                    writeLong(1, s);
                }

                serializer.serialize(v, s);
            }
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object o1 = null;

            if (!valueType) {
                // A marker of 0 leaves o1 null; nonNull is not checked on read.
                if (readLong(s) != 0) {
                    o1 = serializer.deserialize(s);
                }
            } else {
                // With valueType the nested fields start right here, with no marker to consume
                // first.
                o1 = serializer.deserialize(s);
            }

            //could be null
            field.set(o, o1);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Object o1 = null;

            if (!valueType) {
                if (readLong(s) != 0) {
                    o1 = serializer.deserialize(s);
                }
            } else {
                o1 = serializer.deserialize(s);
            }

            //could be null
            field.set(o, o1);
        }
    }

    /**
     * Enum field stored as a four-byte ordinal and looked up in constants on read.
     */
    private static class FieldSerializerEnum extends FieldSerializer {
        //buffers for serializing

        private byte[] bufferIn = new byte[4];
        private byte[] bufferOut = new byte[4];
        // reference to all constants
        private Object[] constants;

        public FieldSerializerEnum(Field field, Object[] constants) {
            super(field);

            this.constants = constants;
        }

        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            // There is no null marker, so the field must hold a constant when it is serialized.
            Enum<?> e = (Enum<?>) field.get(o);
            //token
            writeInt(e.ordinal(), s);
        }

        @Override
        public void serialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            Enum<?> e = (Enum<?>) field.get(o);
            writeInt(e.ordinal(), s);
        }

        @Override
        public void deserialize(Object o, InputStream s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = readInt(s);
            // Range check against the constants the enum has now; an ordinal written when the enum
            // had more constants throws here.
            if (i < 0 || i >= constants.length)
                throw new QWSerializationException("Enum ordinal out of range: " + i);

            field.set(o, constants[i]);
        }

        @Override
        public void deserialize(Object o, RandomAccessFile s)
                throws QWSerializationException, IllegalAccessException, IOException {
            int i = readInt(s);
            if (i < 0 || i >= constants.length)
                throw new QWSerializationException("Enum ordinal out of range: " + i);
            field.set(o, constants[i]);
        }
    }

    /**
     * The per-class serializer returned by getSerializer. It needs a no-arg constructor to create
     * instances on read, and after init it holds the field handlers in wire order: superclass
     * fields first, then each subclass's own fields.
     */
    private static class SerializerImplementation extends QWObjectSerializer {

        /**
         * Charset for String fields and String[] elements that carry no string annotation; "UTF8"
         * is an accepted alias of UTF-8.
         */
        private final static Charset UTF8 = Charset.forName("UTF8");
        /**
         * Null until init runs; built once, then only read by the serialize and deserialize loops.
         */
        private FieldSerializer[] fieldSerializers;
        private Class<?> clazz;
        private Constructor<?> constructor;

        private SerializerImplementation(Class<?> clazz) throws QWSerializationException {
            this.clazz = clazz;
            try {
                // getDeclaredConstructor finds a no-arg constructor of any visibility;
                // setAccessible lets deserialize call a private one.
                this.constructor = this.clazz.getDeclaredConstructor();
                this.constructor.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                // A class whose constructors all take parameters cannot be built here and is
                // refused before it is cached.
                throw new QWSerializationException("No default constructor for type " + this.clazz.getName());
            }
        }

        /**
         * Must run before serialize or deserialize; getSerializer calls it right after caching the
         * instance.
         */
        public void init() throws QWSerializationException {
            ArrayList<FieldSerializer> l = new ArrayList<FieldSerializer>();
            buildList(clazz, l);
            fieldSerializers = new FieldSerializer[l.size()];
            // The handlers keep list order, which is the order of fields on the wire.
            fieldSerializers = l.toArray(fieldSerializers);
        }

        /**
         * Keeps the non-static fields that lack the non-serializable annotation, in the order
         * given. If any kept field has a field-order annotation, every kept field must have one,
         * and the list is sorted by its value; otherwise the order is whatever getDeclaredFields
         * returned. Only the static modifier is tested, so transient fields are serialized.
         */
        private static ArrayList<Field> filterSortFields(Class<?> clazz, Field[] fields) throws QWSerializationException {
            ArrayList<Field> ret = new ArrayList<Field>();
            boolean explicitOrder = false;

            for (Field cur : fields) {
                // Static fields belong to the class rather than to any instance and are never
                // written.
                if ((cur.getModifiers() & Modifier.STATIC) == 0) {

                    QWSerializerNonSerializable nonSerializableFlag =
                            cur.getAnnotation(QWSerializerNonSerializable.class);
                    // Annotated fields are skipped on both write and read, so they keep the value
                    // the constructor gives them.
                    if (nonSerializableFlag != null) {
                        continue;
                    }

                    //allowed
                    ret.add(cur);

                    // One annotated field switches the whole class to explicit ordering.
                    if (cur.isAnnotationPresent(QWSerializerFieldOrder.class)) {
                        explicitOrder = true;
                    }
                }
            }

            if (ret.size() > 0 && explicitOrder) {
                for (Field cur : ret) {
                    if (cur.getAnnotation(QWSerializerFieldOrder.class) == null) {
                        // Mixing ordered and unordered fields is rejected, since their relative
                        // positions would have nothing to fix them.
                        throw new QWSerializationException(ErrorInfo.ERROR_MISSING_ORDER);
                    }
                }

                // Collections.sort is stable, so fields with the same order value keep their
                // relative order. Sorting is per class: superclass fields still come first,
                // whatever their values.
                Collections.sort(ret, FieldComparator.INSTANCE);
            }

            return ret;
        }

        /**
         * Recurses to the superclass first, so inherited fields precede declared ones. Then it
         * maps each kept field to a handler by testing, in turn, primitive types, String, arrays
         * by component type, enums and finally any other class through getSerializer.
         */
        private static void buildList(Class<?> clazz, ArrayList<FieldSerializer> l) throws QWSerializationException {

            // Object has no serializable state and ends the recursion.
            if (clazz == Object.class) {
                return;
            }

            //handle base class, so flat array field will serialize the base type firstly
            buildList(clazz.getSuperclass(), l);

            //vars
            Field[] fields = clazz.getDeclaredFields();
            // Ordering is decided per class, so annotation values in a subclass do not interleave
            // its fields with the superclass's.
            ArrayList<Field> processed = filterSortFields(clazz, fields);

            // process
            for (Field cur : processed) {
                Class<?> type = cur.getType();

                // Each matched primitive adds one handler and moves on to the next field with
                // continue.
                if (type.isPrimitive()) {
                    // primitive case

                    if (type == byte.class) {
                        l.add(new FieldSerializerByte(cur));
                        continue;
                    }

                    if (type == short.class) {
                        l.add(new FieldSerializerShort(cur));
                        continue;
                    }

                    if (type == int.class) {
                        l.add(new FieldSerializerInt(cur));
                        continue;
                    }

                    if (type == long.class) {
                        l.add(new FieldSerializerLong(cur));
                        continue;
                    }

                    if (type == boolean.class) {
                        l.add(new FieldSerializerBoolean(cur));
                        continue;
                    }

                    if (type == char.class) {
                        // The single-byte-char annotation switches a char field from two bytes to
                        // one.
                        if (cur.isAnnotationPresent(QWSerializerSingleByteChar.class)) {
                            l.add(new FieldSerializerCharSingle(cur));
                        } else {
                            l.add(new FieldSerializerChar(cur));
                        }
                        continue;
                    }

                    if (type == double.class) {
                        l.add(new FieldSerializerDouble(cur));
                        continue;
                    }

                    if (type == float.class) {
                        // float is the last primitive branch; the if/else then ends the loop body,
                        // so no continue is needed.
                        l.add(new FieldSerializerFloat(cur));
                    }
                //primitives serialization ends here
                } else {
                    // non-primitive
                    if (type == String.class) {

                        // Charset.forName throws an unchecked exception for an unknown or
                        // unsupported charset name, so a bad annotation fails during init.
                        QWSerializerString attr = cur.getAnnotation(QWSerializerString.class);
                        if (attr == null) {
                            l.add(new FieldSerializerString(
                                    cur,
                                    UTF8,
                                    Integer.MAX_VALUE,
                                    false,
                                    false));
                        } else {
                            // The annotation's maxBufferLength is the byte limit that picks the
                            // prefix width, as traced in writeString.
                            l.add(new FieldSerializerString(
                                    cur,
                                    Charset.forName(attr.charsetName()),
                                    attr.maxBufferLength(),
                                    attr.fixedLength(),
                                    attr.autoIntern()));
                        }
                        continue;
                    }

                    // array
                    if (type.isArray()) {
                        // what type of array?
                        Class<?> arrayType = type.getComponentType();
                        QWSerializerArray attr = cur.getAnnotation(QWSerializerArray.class);
                        // Defaults without an array annotation: no count limit and variable
                        // length, giving a four-byte count prefix.
                        int maxLength = Integer.MAX_VALUE;
                        boolean fixedLength = false;
                        if (attr != null) {
                            maxLength = attr.maxLength();
                            fixedLength = attr.fixedLength();
                        }

                        // Component types are tested in the same order as the primitive field
                        // types above.
                        if (arrayType == byte.class) {
                            l.add(new FieldSerializerByteArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == short.class) {
                            l.add(new FieldSerializerShortArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == int.class) {
                            l.add(new FieldSerializerIntArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == long.class) {
                            l.add(new FieldSerializerLongArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == boolean.class) {
                            l.add(new FieldSerializerBooleanArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        // The single-byte-char annotation applies to every element of a char array
                        // as well.
                        if (arrayType == char.class) {
                            if (cur.isAnnotationPresent(QWSerializerSingleByteChar.class)) {
                                l.add(new FieldSerializerCharSingleArray(cur, maxLength, fixedLength));
                            } else {
                                l.add(new FieldSerializerCharArray(cur, maxLength, fixedLength));
                            }
                            continue;
                        }

                        if (arrayType == double.class) {
                            l.add(new FieldSerializerDoubleArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == float.class) {
                            l.add(new FieldSerializerFloatArray(cur, maxLength, fixedLength));
                            continue;
                        }

                        if (arrayType == String.class) {
                            // On a String[] the string annotation configures each element, while
                            // the array annotation read above configures the count.
                            QWSerializerString stringAttr = cur.getAnnotation(QWSerializerString.class);
                            if (stringAttr == null) {
                                l.add(new FieldSerializerStringArray(
                                        cur,
                                        maxLength,
                                        fixedLength,
                                        // use UTF8
                                        UTF8,
                                        Integer.MAX_VALUE,
                                        false,
                                        false));
                            } else {
                                l.add(new FieldSerializerStringArray(
                                        cur,
                                        maxLength,
                                        fixedLength,
                                        Charset.forName(stringAttr.charsetName()),
                                        stringAttr.maxBufferLength(),
                                        stringAttr.fixedLength(),
                                        stringAttr.autoIntern()));
                            }
                            continue;
                        }

                        // Enum arrays are matched before the general object case. Any other
                        // component type gets a nested serializer from getSerializer, which runs
                        // this same method for that class, with the non-null and value-type
                        // annotations read from the array field.
                        if (arrayType.isEnum()) {
                            //get constants
                            Object[] constants = arrayType.getEnumConstants();
                            // getEnumConstants returns the constants in ordinal order, so each
                            // index equals its ordinal for the lookups on read.
                            l.add(new FieldSerializerEnumArray(cur, maxLength, fixedLength, constants, arrayType));
                            continue;
                        }

                        //objects...
                        QWObjectSerializer serializer = QWSerializerFactory.getSerializer(arrayType);

                        // option attribute: non null
                        l.add(new FieldSerializerObjectArray(
                                cur,
                                maxLength,
                                fixedLength,
                                serializer,
                                cur.getAnnotation(QWSerializerNonNull.class) != null,
                                cur.getAnnotation(QWSerializerValueType.class) != null));

                        continue;
                    }

                    //enum
                    if (type.isEnum()) {
                        //get constants
                        Object[] constants = type.getEnumConstants();
                        // Enums are matched before the general object case below, so they are
                        // written as ordinals rather than field by field.
                        l.add(new FieldSerializerEnum(cur, constants));
                        continue;
                    }

                    //other objects...
                    QWObjectSerializer serializer = QWSerializerFactory.getSerializer(type);
                    // Any other class gets its own serializer from the factory, built or taken
                    // from the cache; a field of this same class finds the instance that
                    // getSerializer has already registered.
                    l.add(
                            new FieldSerializerObject(
                            cur,
                            serializer,
                            // option attribute: non null
                            cur.getAnnotation(QWSerializerNonNull.class) != null,
                            cur.getAnnotation(QWSerializerValueType.class) != null));
                }
            }
        }

        /**
         * Writes each field in handler order with no header, type tag or field count, so the bytes
         * hold only values and can be read only by a serializer built from the same class layout.
         */
        @Override
        public void serialize(Object o, OutputStream s)
                throws QWSerializationException, IOException {
            // redirect
            try {
                for (FieldSerializer cur : fieldSerializers) {
                    // If a handler throws, the fields before it have already been written to the
                    // stream.
                    cur.serialize(o, s);
                }
            } catch (IllegalAccessException ex) {
                //should never reach this
                throw new QWSerializationException(ex.getMessage(), ex);
            }
        }

        /**
         * Same field loop, writing from the file's current pointer onward.
         */
        @Override
        public void serialize(Object o, RandomAccessFile s) throws QWSerializationException, IOException {
            // redirect
            try {
                for (FieldSerializer cur : fieldSerializers) {
                    cur.serialize(o, s);
                }
            } catch (IllegalAccessException ex) {
                //should never reach this
                throw new QWSerializationException(ex.getMessage(), ex);
            }
        }

        /**
         * Creates the instance with the no-arg constructor, then overwrites each serialized field
         * in handler order; fields excluded by annotation keep whatever the constructor set.
         */
        @Override
        public Object deserialize(InputStream s) throws QWSerializationException, IOException {
            Object ret;

            try {
                // Constructor failures, including exceptions thrown by the constructor body and
                // wrapped by newInstance, become QWSerializationException.
                ret = constructor.newInstance();
            } catch (Exception ex) {
                throw new QWSerializationException(ex.getMessage(), ex);
            }

            // redirect
            try {
                // deserialize
                for (FieldSerializer cur : fieldSerializers) {
                    // The stream must be positioned at the start of an object that serialize wrote
                    // for the same class; each handler consumes exactly its own bytes.
                    cur.deserialize(ret, s);
                }
            } catch (IllegalAccessException ex) {
                //should never reach this
                throw new QWSerializationException(ex.getMessage(), ex);
            }

            // If any handler threw, no partly filled object is returned.
            return ret;
        }

        /**
         * File variant; reading starts at the current file pointer and leaves it just past this
         * object.
         */
        @Override
        public Object deserialize(RandomAccessFile s) throws QWSerializationException, IOException {
            Object ret;

            try {
                ret = constructor.newInstance();
            } catch (Exception ex) {
                throw new QWSerializationException(ex.getMessage(), ex);
            }

            // redirect
            try {
                // deserialize
                for (FieldSerializer cur : fieldSerializers) {
                    cur.deserialize(ret, s);
                }
            } catch (IllegalAccessException ex) {
                //should never reach this
                throw new QWSerializationException(ex.getMessage(), ex);
            }

            return ret;
        }

        /**
         * Object-array handlers use this class to create arrays of the right component type.
         */
        @Override
        public Class<?> getObjectType() {
            return clazz;
        }

        /**
         * Stateless comparator used only by filterSortFields, after it has checked that every
         * field carries the order annotation, so the getAnnotation calls in compare find one.
         * Fields with values 3, 1 and 2 come out as 1, 2, 3.
         */
        private static class FieldComparator implements Comparator<Field> {

            /**
             * One shared instance serves all sorts, since the comparator keeps no state.
             */
            public static final FieldComparator INSTANCE = new FieldComparator();

            /**
             * Orders fields by the value of their field order annotation.
             *
             * @param f1 The first field.
             * @param f2 The second field.
             * @return The difference of the order values.
             */
            public int compare(Field f1, Field f2) {
                QWSerializerFieldOrder o1 = f1.getAnnotation(QWSerializerFieldOrder.class);
                QWSerializerFieldOrder o2 = f2.getAnnotation(QWSerializerFieldOrder.class);

                return o1.value() - o2.value();
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }
        }
    }
}
