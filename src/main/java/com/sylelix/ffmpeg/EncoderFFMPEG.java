/*
 * Loads a native library chosen from the CPU architecture number in /proc/cpuinfo, and exposes
 * Java methods that forward encoder settings and encode, split and add-audio requests to static
 * native functions. The natives and the callback holder are static, so settings and callbacks are
 * shared by every instance. ffmpegSplitVideoFromStartOrEnd shows the call order: prepareEncode,
 * then the setters, then encodeFile, with the status kept in iError. Apart from the native path,
 * it walks MP4 atoms with RandomAccessFile. That walk reads the first non-identity mvhd/tkhd
 * matrix, writes a matrix into those headers while keeping the modification time, and detects an
 * mdat with a 64-bit size.
 */
package com.sylelix.ffmpeg;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EncoderFFMPEG {
    private String strError;
    /**
     * Status from the last encodeFile, splitAndConcat or addAudioFile call; 0 means success.
     */
    private int    iError;

    /**
     * Static, so a callback set through any instance replaces the one used by all instances and by
     * the static CancelCallback and ProgressCallback.
     */
    static FFMPEGCallbacks callbacks = null;
    public void setCallbacks(FFMPEGCallbacks cbk) { callbacks = cbk; }

    public  void release()
    {
    }

	private static Lock lock = new ReentrantLock();

    public String getErrorString()
    {
        return strError;
    }
    public int    getError()
    {
        return iError;
    }

    /**
     * Gives false when no callbacks are registered, so without a listener nothing is cancelled.
     */
    public static boolean CancelCallback()
    {
        return (callbacks != null) ? callbacks.CancelCallback() : false;
    }

    /**
     * The percentage is passed on unchanged and is dropped when no callbacks are registered.
     */
    public static void ProgressCallback(final int percent)
    {
        if (callbacks != null)
            callbacks.ProgressCallback(percent);
    }

    /**
     * Negative status codes that getError() can be compared against; the encode methods treat only
     * 0 as success.
     */
    public static final int USER_ABORTED            = -100;
    public static final int ERR_OPEN_INPUT_FILE     = -3;
    public static final int ERR_FIND_STREAM         = -4;
    public static final int ERR_GUESS_OUTPUT_FORMAT = -9;
    public static final int ERR_CREATE_VIDEO_STREAM = -10;
    public static final int ERR_FIND_VIDEO_CODEC    = -11;
    public static final int ERR_OPEN_VIDEO_CODEC    = -12;
    public static final int ERR_ADD_AUDIO_STREAM    = -13;
    public static final int ERR_FIND_AUDIO_CODEC    = -14;
    public static final int ERR_OPEN_AUDIO_CODEC    = -15;
    public static final int ERR_ALLOC_VIDEO_BUF     = -16;
    public static final int ERR_ALLOC_AUDIO_BUF     = -17;
    public static final int ERR_VIDEO_ENCODE        = -18;
    public static final int ERR_WRITE_VIDEO_FRAME   = -19;
    public static final int ERR_AUDIO_ENCODE        = -20;
    public static final int ERR_WRITE_AUDIO_FRAME   = -21;


    /**
     * Runs once on first use of the class. It picks the library build by architecture number: 7
     * and 6 each have their own build, and every other value, including the fallback 5, uses the
     * generic one. It then calls initFFMPEG before any other native method runs.
     */
    static
    {
        int arch = getArchCPU();

        if (arch == 7)
        {
            System.loadLibrary("FFMpegLib_arm7");
        }
        else if (arch == 6)
        {
            System.loadLibrary("FFMpegLib_arm6");
        }
        else
        {
            System.loadLibrary("FFMpegLib");
        }

        initFFMPEG();
    }

    /**
     * Returns the first character of the trimmed value after the first "CPU architecture:" entry
     * as a digit, e.g. "CPU architecture: 7" gives 7. A value starting with a letter, such as
     * "AArch64", throws NumberFormatException and falls through to 5. A missing entry and any I/O
     * failure also give 5.
     */
    private static int getArchCPU()
    {
        try
        {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            // Each 1024-byte read is searched on its own, and the entry is used only when its line
            // ending lies in the same chunk.
            while(in.read(re) != -1)
            {
                String strLine = new String(re);

                int iStartPos = strLine.indexOf("CPU architecture:");
                if (iStartPos != -1)
                {
                    int iEndPos = strLine.indexOf("\n", iStartPos);
                    if (iEndPos != -1)
                    {
                        String strIndex = strLine.substring(iStartPos + "CPU architecture:".length(), iEndPos);
                        return Integer.parseInt(strIndex.trim().substring(0,1));
                    }
                }
            }
            in.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        catch(NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        return 5;
    }

    /**
     * Native entry points; most public ffmpeg* methods forward to exactly one of them, while the
     * info and split helpers combine several.
     */
    private static native void     initFFMPEG();
    private static native void     prepareEncode();
    private static native void     setVideoCodec(String codec);
    private static native void     setAudioCodec(String codec);
    private static native void     setVideoSize(int width, int height);
    private static native void     setVideoBitrate(int bitrate);
    private static native void     setVideoFramerate(double framerate);
    private static native void     setAudioBitrate(int bitrate);
    private static native void     setAudioChannels(int channels);
    private static native void     setAudioSamplerate(int samplerate);
    private static native void     setAudioBitsPerSample(int bitspersample);
    private static native void     setLoopInput(boolean loop);
    private static native void     setAudioDisable(boolean value);
    private static native void     setVideoDisable(boolean value);
    private static native void     setSameQuality(boolean value);
    private static native void     setStartTime(long startTime);
    private static native void     setDuration (long duration );
    private static native int      logFileInfo(String filenameInput);
    private static native int      getVideoData(String filenameInput);
	private static native int      getVideoWidth();
	private static native int      getVideoHeight();
    private static native int      getRotateAngle();
	private static native long     getDuration();
    private static native void     rotateVideo(int angle);
    private static native int      encodeFile(String filenameInput, String filenameOutput);
    private static native int      splitAndConcat(String filenameInput, String filenameOutput, long startTime1, long startTime2);
    private static native int      addAudioFile(String filenameInput);

    public void ffmpegSetVideoCodec(String codec)
    {
        setVideoCodec(codec);
    }

    public void ffmpegSetAudioCodec(String codec)
    {
        setAudioCodec(codec);
    }

    public void ffmpegSetVideoSize(int width, int height)
    {
        setVideoSize(width, height);
    }

    public void ffmpegSetVideoBitrate(int bitrate)
    {
        setVideoBitrate(bitrate);
    }

    public void ffmpegSetVideoFramerate(double framerate)
    {
        setVideoFramerate(framerate);
    }

    public void ffmpegSetAudioBitrate(int bitrate)
    {
        setAudioBitrate(bitrate);
    }

    public void ffmpegSetAudioChannels(int channels)
    {
        setAudioChannels(channels);
    }

    public void ffmpegSetAudioSampleRate(int samplerate)
    {
        setAudioSamplerate(samplerate);
    }

    public void ffmpegSetAudioBitsPerSample(int bitspersample)
    {
        setAudioBitsPerSample(bitspersample);
    }

    public void ffmpegSetLoopInput(boolean loop)
    {
        setLoopInput(loop);
    }

    public void ffmpegSetAudioDisable(boolean value) { setAudioDisable(value ); }

    public void ffmpegSetVideoDisable(boolean value) { setVideoDisable(value ); }

    public void ffmpegSetSameQuality (boolean value) { setSameQuality (value ); }

    public void ffmpegSetStartTime   (long    value) { setStartTime   (value ); }

    public void ffmpegSetDuration    (long    value) { setDuration   (value ); }

    public void ffmpegLogFileInfo(String filenameInput)
    {
        logFileInfo(filenameInput);
    }

    public  void ffmpegPrepareEncode()
    {
        prepareEncode();
    }

	/**
	 * True only when the native call returns 0; the split helper calls this before reading
	 * ffmpegGetVideoInfo.
	 */
	public  boolean ffmpegPrepareGetVideoData(String filenameInput)
	{
        return (getVideoData(filenameInput) == 0) ? true : false;
	}

	/**
	 * Fills a VideoInfo from the native getters, which the split helper reads only after
	 * ffmpegPrepareGetVideoData succeeds.
	 */
	public  VideoInfo ffmpegGetVideoInfo()
	{
		VideoInfo info = new VideoInfo();

		info.setWidth(getVideoWidth());
		info.setHeight(getVideoHeight());
		info.setDuration(getDuration());
        info.setRotateAngle(getRotateAngle());

		return info;
	}

    public void ffmpegRotateVideo(int degree)
    {
        rotateVideo(degree);
    }

	/**
	 * Stores the native status in iError, logs any non-zero value and succeeds only on 0.
	 */
	public  boolean ffmpegEncodeFile(String filenameInput, String filenameOutput)
	{
        iError = encodeFile(filenameInput, filenameOutput);
        if (iError != 0)
            Log.e("FFMPEG", "ffmpegEncodeFile error = " + iError);
        return (iError == 0);
	}

    /**
     * Calls prepareEncode itself before the native split, whereas ffmpegEncodeFile leaves that
     * call to its caller.
     */
    public boolean ffmpegSplitAndConcat(String filenameInput, String filenameOutput,
                                        long startTime1, long startTime2)
    {
        prepareEncode();

        iError = splitAndConcat(filenameInput, filenameOutput, startTime1, startTime2);
        return (iError == 0);
    }

    public  boolean ffmpegAddAudioFile(String filenameInput)
    {
        iError = addAudioFile(filenameInput);
        return (iError == 0);
    }

    // Reads one atom header; descends into "trak" and reports "mvhd"/"tkhd" atoms,
    // storing the position of the following atom in lNextPos[0].
    private static String findAtoms(final RandomAccessFile file, long [] lNextPos) throws Exception
    {
        final byte[] type  = new byte[4];
        String       ret   = null;

        // Big-endian size field as readInt reads it; it counts the 8-byte size and type header.
        int iSize = file.readInt();

        try
        {
            file.read(type, 0, 4);
        }
        catch(java.io.IOException e)
        {
            throw e;
        }

        // A size of 1 means a 64-bit size follows the type; the high 32 bits are read and dropped,
        // and only the low 32 bits are kept.
        if (iSize == 1)
        {
            file.readInt();
            iSize = file.readInt();
        }

        final String strType = new String(type);

        // Only the first child of trak is examined. When that child is reported, the next position
        // is the end of the whole trak, so the caller skips the rest of the track.
        if (strType.equals("trak"))
        {
            final long [] lPos = new long[1];
            String        pType;

            // Pointer just after the trak header; adding size minus 8 gives the trak's end, e.g.
            // header at 1000 with size 500: 1008 + 500 - 8 = 1500.
            final long    lTrakPos = file.getFilePointer();
            pType = findAtoms(file, lPos);
            
            if (pType != null)
            {
                lNextPos[0] = (lTrakPos + iSize) - 8;
                ret         = pType;
            }

        }
        else if (strType.equals("mvhd") ||
                 strType.equals("tkhd"))
        {
            // The pointer stays at the version byte, which the callers read next, while lNextPos
            // gets the atom's end.
            lNextPos[0] = (file.getFilePointer() + iSize) - 8;
            ret         = new String(type) ;
        }

        // Null for any other type, with lNextPos left as it was; callers end their walk on null.
        return ret;
    }

    /**
     * Returns true only when the top-level walk reaches an mdat whose size field is 1, meaning a
     * 64-bit extended size. The first atom must be ftyp, moov or mdat, and an ftyp must carry the
     * major brand "isom"; otherwise the result is false. Reaching end of file makes readInt throw,
     * and the empty catch turns that and every other exception into false.
     */
    public boolean isFileProblem(final String filename)
    {
        final byte[]   type = new byte[4];
        boolean        bRet = false;

        try
        {
            final RandomAccessFile file  = new RandomAccessFile( filename, "r" );
            try {
            int                    i     = 0;
        
            for (;;)
            {
                int iSize = file.readInt();
              
                file.read(type, 0, 4);
                String strType = new String(type);
                
                // Only the first atom's type is checked, since i is 0 only then; later atoms of
                // any type are skipped by size.
                if ((i != 0) ||
                    (strType.equals("ftyp")) ||
                    (strType.equals("moov")) || 
                    (strType.equals("mdat")))
                { 
                    // Taken before the brand is read, so the seek below still lands at the atom's
                    // end.
                    long lFilePos    = file.getFilePointer();
                    
                    if (strType.equals("ftyp"))
                    {
                        byte[] ftyp = new byte[4];
                         
                        file.read(ftyp, 0, 4);
                        
                        String strFType = new String (ftyp);
                        
                        if (!strFType.equals("isom"))
                        {
                            bRet = false;
                            break;
                        }
                    }

                    // An "mdat" atom with 64-bit extended size
                    if (strType.equals("mdat"))
                    {
                        if (iSize == 1)
                        {
                            bRet = true;
                            break;
                        }
                    }

                    // Header end plus size minus 8 is the next top-level atom, e.g. an ftyp of
                    // size 32 at offset 0: 8 + 32 - 8 = 32.
                    file.seek((iSize + lFilePos) - 8);
                }
                else
                {
                    bRet = false;
                    break;
                }

                i += 1;
            }

            } finally {
                file.close();
            }
        }
        catch(Exception e)
        {
        }
        
        return bRet;
    }

    /**
     * Exact float comparison in row order; a fixed-point 0x10000 or 0 decodes to exactly 1.0f or
     * 0.0f, so an untouched identity matches.
     */
    private static boolean isMatrixIdentity(final float [] m)
    {
        return ((m[0] == 1.0f) &&
                (m[1] == 0.0f) &&
                (m[2] == 0.0f) &&
                
                (m[3] == 0.0f) &&
                (m[4] == 1.0f) &&
                (m[5] == 0.0f) &&
                
                (m[6] == 0.0f) &&
                (m[7] == 0.0f) &&
                (m[8] == 1.0f)    );
    }

    /**
     * Walks top-level atoms to moov, then visits mvhd and each track's tkhd in order. It fills tr
     * from the first matrix that is not the identity; when every matrix is the identity, tr comes
     * back as newly constructed. Throws when the first atom is not ftyp, moov or mdat, and throws
     * EOFException when the file ends before any moov.
     */
    public static VideoAffineTransform getTransformMatrix(final String filename) throws Exception
    {
      final VideoAffineTransform tr = new VideoAffineTransform();

      try
      {
          final RandomAccessFile file = new RandomAccessFile(filename, "r");
          try {
          int                    i    = 0;

          for (;;)
          {
              int iSize = file.readInt();

              final byte[] type = new byte[4];

              try
              {
                  file.read(type, 0, 4);
              }
              catch(java.io.IOException e)
              {
                  throw e;
              }

              final String strType = new String(type);

              final boolean bSettings = (strType.equals("ftyp")) ||
                      (strType.equals("moov")) ||
                      (strType.equals("mdat"));
              if ((i != 0) || bSettings)
              {
                  // Once moov is handled the outer walk ends; other top-level atoms are skipped by
                  // size.
                  if (strType.equals("moov"))
                  {
                      final boolean bSuccess = true;
                      if (!bSuccess){
                          throw new Exception("'moov' atom not found.");
                      }
                      else
                      {
                          final byte versionAndFlags[] = new byte[4];
                          final long [] lNextPos = new long[1];

                          String pType;

                          // The walk stops at the end of moov, so an atom after it is never read as a track.
                          final long lMoovEnd = (file.getFilePointer() + iSize) - 8;
                          while (file.getFilePointer() < lMoovEnd && (pType = findAtoms(file, lNextPos)) != null)
                          {
                              // Byte 0 is the version and the next three are flags; the version
                              // decides how wide the time fields are.
                              file.read(versionAndFlags, 0, 4);

                              int version = versionAndFlags[0];

                              // Version 1 uses 64-bit times. mvhd has two 8-byte times, a 4-byte
                              // timescale and an 8-byte duration, 28 bytes in all; tkhd adds a
                              // 4-byte track id and 4 reserved bytes for 32.
                              if (version == 1)
                              {
                                  if (pType.equals("mvhd"))
                                      file.seek(file.getFilePointer() + 28);
                                  else if (pType.equals("tkhd"))
                                      file.seek(file.getFilePointer() + 32);
                              }
                              else if (version == 0)
                              {
                                  // Version 0 uses 32-bit times, giving 16 bytes for mvhd and 20
                                  // for tkhd; any other version skips nothing here.
                                  if (pType.equals("mvhd"))
                                      file.seek(file.getFilePointer() + 16);
                                  else if (pType.equals("tkhd"))
                                      file.seek(file.getFilePointer() + 20);
                              }

                              // Skips the 16 bytes between duration and matrix in both header
                              // types.
                              file.seek(file.getFilePointer() + 16);

                              final byte[] matrix = new byte[36];

                              file.read(matrix, 0, 36);

                              final ByteBuffer bb = ByteBuffer.wrap(matrix);
                              // ByteBuffer reads big-endian by default, matching the file's byte
                              // order.
                              final IntBuffer ib = bb.asIntBuffer();

                              final int[] m = new int[9];

                              ib.get(m);

                              final float[] mRet = new float[9];

                              // Matrix values are 16.16 fixed point, the last column 2.30
                              for (i = 0; i < mRet.length; ++i) {
                                  // Indices 2, 5 and 8 form the third column, e.g. 0x40000000
                                  // there gives 1.0, while 0x10000 elsewhere gives 1.0 and
                                  // -0x10000 gives -1.0.
                                  if ((i + 1) % 3 == 0)
                                      mRet[i] = (float) m[i] / (float) (0x40000000);
                                  else
                                      mRet[i] = (float) m[i] / (float) (0x10000);
                              }

                              // The third column is not copied; only a, b, c, d, tx and ty are
                              // kept, and the first non-identity header wins.
                              if (!isMatrixIdentity(mRet)) {
                                  tr.a = mRet[0];
                                  tr.b = mRet[1];
                                  tr.c = mRet[3];
                                  tr.d = mRet[4];
                                  tr.tx = mRet[6];
                                  tr.ty = mRet[7];
                                  break;
                              }
                              // Moves past the header just read, or past a whole trak, to the next
                              // candidate.
                              file.seek(lNextPos[0]);
                          }
                      }

                      file.close();
                      break;
                  }

                  // Skips a non-moov top-level atom by its size.
                  file.seek((file.getFilePointer() + iSize) - 8);
              }
              else
              {
                  throw new Exception("File not correct.");
              }

              i += 1;
          }
          } finally {
              file.close();
          }
      }
      catch(Exception e) {
          throw e;
      }

      return tr;
    }


    /**
     * Rewrites the matrix of every mvhd and tkhd the moov walk reaches, not just the first, using
     * the same offsets as getTransformMatrix. It then restores the file's last-modified time.
     * Throws for a bad first atom or when the file ends before moov.
     */
    public static void setTransformMatrix(final String filename, final VideoAffineTransform tr) throws Exception {

          final File file1 = new File(filename);

          try
          {
             // Read before the file is opened for writing, so it holds the time from before any
             // change.
             final long modified = file1.lastModified();

             final RandomAccessFile file = new RandomAccessFile(filename, "rw");
             try {
             int i = 0;

             for (;;)
             {
                 int iSize = file.readInt();

                 final byte[] type = new byte[4];

                 try
                 {
                     file.read(type, 0, 4);
                 }
                 catch (java.io.IOException e)
                 {
                     throw e;
                 }

                 final String strType = new String(type);

                 final boolean bSettings = (strType.equals("ftyp")) ||
                         (strType.equals("moov")) || (strType.equals("mdat"));

                 if ((i == 0) && !bSettings)
                     throw new Exception("File not correct.");

                 if (strType.equals("moov"))
                 {
                     final boolean bSuccess = true;

                     if (!bSuccess) {
                         throw new Exception("'moov' atom not found.");
                     }

                     byte[] versionAndFlags = new byte[4];
                     final long [] lNextPos = new long[1];

                     String pType;

                     // The walk stops at the end of moov, so an atom after it is never read as a track.
                     final long lMoovEnd = (file.getFilePointer() + iSize) - 8;
                     while (file.getFilePointer() < lMoovEnd && (pType = findAtoms(file, lNextPos)) != null)
                     {
                         file.read(versionAndFlags, 0, 4);

                         int version = versionAndFlags[0];

                         if (version == 1)
                         {
                             if (pType.equals("mvhd"))
                                 file.seek(file.getFilePointer() + 28);
                             else if (pType.equals("tkhd"))
                                 file.seek(file.getFilePointer() + 32);
                         }
                         else if (version == 0)
                         {
                             if (pType.equals("mvhd"))
                                 file.seek(file.getFilePointer() + 16);
                             else if (pType.equals("tkhd"))
                                 file.seek(file.getFilePointer() + 20);
                         }

                         file.seek(file.getFilePointer() + 16);

                         // Scales a, b, c, d, tx and ty by 0x10000 and truncates toward zero to
                         // get 16.16 values, e.g. 1.0 gives 65536 and -0.5 gives -32768. The third
                         // column is fixed to 0, 0 and 0x40000000, which is 1.0 in 2.30.
                         final int matrixValues[] = {(int) (tr.a * 0x10000),
                                 (int) (tr.b * 0x10000),
                                 0,

                                 (int) (tr.c * 0x10000),
                                 (int) (tr.d * 0x10000),
                                 0,

                                 (int) (tr.tx * 0x10000),
                                 (int) (tr.ty * 0x10000),
                                 0x40000000,
                         };

                         // A new ByteBuffer is big-endian, so the 9 ints are laid out in the
                         // file's byte order.
                         final ByteBuffer bb = ByteBuffer.allocateDirect(36);
                         final IntBuffer ib = bb.asIntBuffer();

                         ib.put(matrixValues);
                         bb.rewind();

                         final byte[] matrixBytes = new byte[36];

                         // The int view keeps its own position, so bb starts at byte 0 and all 36
                         // bytes are copied out.
                         bb.get(matrixBytes);

                         // Overwrites the 36 matrix bytes in place, so the file length stays the
                         // same.
                         file.write(matrixBytes);

                         file.seek(lNextPos[0]);
                     }
                     break;
                 }

                 file.seek((file.getFilePointer() + iSize) - 8);
                 i += 1;
             }
             } finally {
                 file.close();
             }

             // Set after the file is closed, so the time saved before the writes is the one that
             // remains.
             file1.setLastModified(modified);
          }
          catch(Exception e) {
             throw e;
          }

    }

    /**
     * Copies either the first or the last duration of inFile into outFile. From the start it sets
     * only a duration. From the end it probes the file's own duration natively and sets a start
     * time instead. Both paths call prepareEncode before the codec and time setters, then encode,
     * and return false on any failure.
     */
    boolean ffmpegSplitVideoFromStartOrEnd(final String inFile, final String outFile,
                                           final long fileDuration, final long duration,
                                           final boolean fromBegin)
    {

        long lDuration; if (fromBegin == false) {

            if (!ffmpegPrepareGetVideoData(inFile))
                return false;

            try
            {
                VideoInfo info = ffmpegGetVideoInfo();

                lDuration = info.getDuration();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            lDuration = 0;
        }

        this.ffmpegPrepareEncode();

        this.ffmpegSetVideoCodec("copy");
        this.ffmpegSetAudioCodec("copy");

        if (fromBegin == false)
            ffmpegSetStartTime( Math.max(((lDuration / 1000)- (duration / 1000)) * 1000 , 0) );
        else
            ffmpegSetDuration(duration);

        return ffmpegEncodeFile(inFile, outFile);
    }

}
