/*
 * Base AsyncTask whose helper downloads a URL fully into memory and then writes it as a named
 * file. The file goes in a sub folder of the app's private "PapTap" directory. The helper returns
 * the file's absolute path, or null on any IOException. Subclasses supply the AsyncTask steps and
 * choose when to call the helper.
 */
package devTools;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import com.global.PaptapApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public abstract class FileDownloadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public String downloadFile(String fileUrl, String fileName, String subFolder)
	{		
		try
        {
            //create url
            URL url = new URL(fileUrl);

            URLConnection conn;
            conn = url.openConnection();
            // The length comes from this connection, but the bytes are read through
            // url.openStream(), which opens its own connection. A value of -1 means the server
            // gave no length.
            int contentLength = conn.getContentLength();
 
            DataInputStream stream = new DataInputStream(url.openStream());
 
            byte[] byteArray;
            if (contentLength >= 0) {
                //read the whole file into memory
                byteArray = new byte[contentLength];
                // readFully reads exactly contentLength bytes. If the stream ends sooner it throws
                // EOFException, an IOException, so the method returns null.
                stream.readFully(byteArray);
            } else {
                //length unknown: read until the end of the stream
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Unknown length: 4096-byte chunks are appended to a growing buffer until read
                // returns -1.
                byte[] chunk = new byte[4096];
                int count;
                while ((count = stream.read(chunk)) != -1) buffer.write(chunk, 0, count);
                byteArray = buffer.toByteArray();
            }

            // close the input stream when complete //
            stream.close();
 
            //store the file under the app's private "PapTap" directory, in the given sub folder
            ContextWrapper cw = new ContextWrapper(PaptapApplication.getAppContext());
            File path = cw.getDir("PapTap", Context.MODE_PRIVATE);
            File dir = new File(path, subFolder);
            if (!dir.exists()) {
                // If the folder cannot be made, opening the FileOutputStream below throws, and the
                // method returns null.
                dir.mkdirs();
            }
            
            File file = new File(dir, fileName);
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
            fos.write(byteArray);
            fos.flush();
            fos.close();
            
            return file.getAbsolutePath();
 
        } catch(IOException io)
        {
        	// Any IOException, from the URL, the read or the write, ends the download with null.
        	return null;
        }
	}
}
