/*
 * Wraps a native speech-synthesis library in static methods that do nothing until init has loaded
 * it. setSrcDir(Context) picks a resource directory, which is a path from the "tts" preference
 * when external storage is mounted and the app's ttsdata directory otherwise. It makes sure
 * Resource.irf exists there, by copying it or by joining raw parts, and then passes the directory
 * to the native side. generate sets m_bGen around the native gen call, and the directory and
 * parameter setters refuse to run while that flag is set. cleanup forgets the chosen directory, so
 * setSrcDir(Context) can choose and prepare it again.
 */
package com.evleria.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class TTSEngine {
	
    /**
     * Becomes true only after System.loadLibrary succeeds, and every other entry point checks it
     * before touching native code.
     */
    private static boolean m_bLoadLib = false;
    /**
     * Set while gen runs, so that setSrcDir(String), setDesDir and setParams don't change native
     * settings in the middle of synthesis.
     */
    private static boolean m_bGen = false;
    public  static Integer m_iGenLock = new Integer(0);
    /**
     * Once non-null, later setSrcDir(Context) calls return at once; only cleanup sets it back to
     * null.
     */
    private static String m_SrcDir = null;
    
    /**
     * Returns true only on the call that actually loads the library; an earlier success, a null or
     * empty name, or a failed load all yield false, and UnsatisfiedLinkError is swallowed without
     * logging.
     */
    public static boolean init(String strLibName)
    {
    	boolean bRes = false;
    	
    	if(m_bLoadLib || 0 == (null != strLibName ? strLibName.length() : 0))
    	{
    		return bRes;
    	}
    	
        try
        {
        	System.loadLibrary(strLibName);
            m_bLoadLib =  true;
            bRes = true;
        }
        catch(UnsatisfiedLinkError e)
        {
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return bRes;
    }

    public static void setSrcDir(Context context)
    {
        // Ignored before init, and after the first run until cleanup clears m_SrcDir.
        if(!m_bLoadLib || null != m_SrcDir)
        {
            return;
        }

        SharedPreferences mSharedPreferences;
        {
        	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String strSrcDir = "/sdcard/antTTS/putonghua/";
        // The preference value, when present, replaces the built-in external path.
        strSrcDir = mSharedPreferences.getString("tts", strSrcDir);
        String strDataDir = "/data/data/" + context.getPackageName() + "/ttsdata/";
        m_SrcDir = strDataDir;
        // The external path wins only when the storage state equals MEDIA_MOUNTED; otherwise the
        // internal data directory stays selected.
        if(Environment.getExternalStorageState()!=null&&Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            m_SrcDir = strSrcDir;
        }
        // An existing Resource.irf skips all extraction, and the native side just receives the
        // directory.
        if(new File(m_SrcDir + "Resource.irf").exists())
        {
            setsrcdir(m_SrcDir);
            return;
        }
        boolean result = true;
        byte buffer[];
        InputStream _src;
        FileOutputStream _des;
        RandomAccessFile raf;
        int count;
        int id;
        int len;
        buffer = new byte[1024];
        raf = null;
        _src = null;
        _des = null;
        File dir = new File(m_SrcDir);
        
        try{
            // Each branch that produces Resource.irf breaks out of this labeled block, so the
            // later branch never rebuilds a file the first one already made.
            extract:
            {
            // copy the resource file from the internal data dir to the external dir
            if(new File(strDataDir).exists() && Environment.getExternalStorageState()!=null&&Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File path = new File(strSrcDir);
                if(!path.exists())
                {
                    path.mkdirs();
                }
                // The condition above only checks that the internal directory exists; if it lacks
                // Resource.irf, this open throws and the catch below marks the run as failed.
                _src = new FileInputStream(new File(strDataDir + "Resource.irf"));
                // Data goes to a .download name first and is renamed at the end, so an interrupted
                // copy never appears as Resource.irf, which the check above would otherwise
                // accept.
                _des = new FileOutputStream(new File(strSrcDir + "Resource.irf.download"));
                do
                {
                    // A zero or negative count (-1 at end of stream) ends the copy loop.
                    len = _src.read(buffer);
                    if(len <= 0)
                    {
                        break;
                    }
                    _des.write(buffer, 0, len);
                } while(true);
                _src.close();
                _des.close();
                (new File(strSrcDir + "Resource.irf.download")).renameTo(new File(strSrcDir + "Resource.irf"));
                break extract;
            }
            // Reached only when the copy branch was skipped because the internal directory is
            // missing or storage is not mounted.
            if(!new File(m_SrcDir).exists())
            {
                new File(m_SrcDir).mkdirs();
            }
            File fileData = new File(m_SrcDir + "Resource.irf");
            if(!fileData.exists())
            {
                if(!dir.exists())
                {
                    dir.mkdirs();
                }
                // assemble Resource.irf from the raw parts putonghua_f1..putonghua_f6
                (new File(m_SrcDir + "Resource.irf.download")).delete();
                // The six raw parts are appended in order f1 to f6 into one file; getIdentifier
                // returns 0 for a missing part, and openRawResource then throws, which sends
                // control to the failure path.
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f1"), null, null);
                // "rw" mode neither truncates nor empties an existing file, so the stale .download
                // is deleted just before; otherwise bytes from an older, longer file would remain
                // after the new data.
                raf = new RandomAccessFile((m_SrcDir + "Resource.irf.download"), "rw");
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f2"), null, null);
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f3"), null, null);
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f4"), null, null);
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f5"), null, null);
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                id = context.getResources().getIdentifier((context.getPackageName() + ":raw/putonghua_f6"), null, null);
                _src = context.getResources().openRawResource(id);
                do
                {
                    count = _src.read(buffer);
                    if(-1 == count)
                    {
                        break;
                    }
                    raf.write(buffer, 0, count);
                } while(true);
                _src.close();
                raf.close();
                raf = null;
                File fileDwn = new File(m_SrcDir + "Resource.irf.download");
                File _fileData = new File(m_SrcDir + "Resource.irf");
                // Only the fully written concatenation is published under the final name.
                fileDwn.renameTo(_fileData);
                break extract;
            }
            }
        }
        catch(Exception ex)
        {
        	// Any exception abandons the remaining steps; the streams left open are closed in the
        	// failure block below.
        	result = false;
        }
        catch(Error err)
        {
            // An Error such as OutOfMemoryError closes the input and the RandomAccessFile and is
            // rethrown, so setsrcdir is not called on this path.
            if(null != _src)
            {
                try
                {
                    _src.close();
                }
                catch(Exception e) { }
            }
            if(null != raf)
            {
                try
                {
                    raf.close();
                }
                catch(Exception e) { }
            }
            throw err;
        }
        
        // On failure, every stream still open is closed and Resource.irf is deleted, but the
        // directory is still handed to the native side.
        if(!result)
        {
            if(null != raf)
            {
                try
                {
                    raf.close();
                }
                catch(Exception e) { }
                raf = null;
            }
            if(null != _src)
            {
                try
                {
                    _src.close();
                }
                catch(Exception e) { }
                _src = null;
            }
            if(null != _des)
            {
                try
                {
                    _des.close();
                }
                catch(Exception e) { }
                _des = null;
            }
            (new File(m_SrcDir + "Resource.irf")).delete();
            setsrcdir(m_SrcDir);
            return;
        }
	   	// On success the streams are normally closed already; these checks only catch one that is
	   	// still referenced.
	   	if(null != _src)
	   	{
	   		try
	   		{
	   			_src.close();
	   		}
	   		catch(Exception e) { }
	   		_src = null;
	   	}
	   	if(null != _des)
	   	{
	   		try
	   		{
	   			_des.close();
	   		}
	   		catch(Exception e) { }
	   		_des = null;
	   	}
        setsrcdir(m_SrcDir);
        return;
    }

    /**
     * Returns true when native gen returns non-zero; a missing library, null or empty text,
     * UnsatisfiedLinkError or another exception all give false.
     */
    public static boolean generate(String strText, int nDesFileName)
    {
        boolean bRes;
        bRes = false;
        if(!m_bLoadLib || (null != strText ? strText.length() : 0) == 0)
        {
            return bRes;
        }
        m_bGen = true;
        try {
            if(gen(strText, nDesFileName) != 0)
            {
                bRes = true;
            }
        }
        catch(UnsatisfiedLinkError e) {
        	return bRes;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return bRes;
        }
        m_bGen = false;
        return bRes;
    }

    public static void setSrcDir(String strDir)
    {
        // Returns silently before init, for a null or empty path, or while generation is running.
        if(!m_bLoadLib || (null != strDir ? strDir.length() : 0) == 0 || m_bGen)
        {
            return;
        }
        try
        {
        	setsrcdir(strDir);
        }
        catch(UnsatisfiedLinkError e) {
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return;
    }

    public static void setDesDir(String strDir)
    {
        // Same guards as setSrcDir(String): no library, empty path, or generation in progress
        // means no effect.
        if(!m_bLoadLib || (null != strDir ? strDir.length() : 0) == 0 || m_bGen)
        {
            return;
        }
        try
        {
        	setdesdir(strDir);
        }
        catch(UnsatisfiedLinkError e) {
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return;
    }

    public static void setParams(int nParamID, int nParamValue)
    {
        // The parameter is dropped, with no error, if the library is not loaded or generation is
        // running.
        if(m_bLoadLib && !m_bGen)
        {
        	try
        	{
        		setParam(nParamID, nParamValue);
        	}
            catch(UnsatisfiedLinkError e) {
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
    }
    
    public static void cleanup()
    {
        if(m_bLoadLib)
        {
        	try
        	{
                // Clearing the cached directory first lets setSrcDir(Context) run its full
                // selection again; m_bLoadLib stays true, so init will not reload the library.
                m_SrcDir = null;
                clean();
        	}
        	catch(UnsatisfiedLinkError e){
        	}
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Implemented in the library loaded by init; calling any of these before the load throws
     * UnsatisfiedLinkError, which the public wrappers catch.
     */
    private static native void clean();

    private static native int gen(String strText, int nDesFileName);

    private static native void setParam(int nParamID, int nParamValue);

    private static native void setdesdir(String strDir);

    private static native void setsrcdir(String strDir);
}
