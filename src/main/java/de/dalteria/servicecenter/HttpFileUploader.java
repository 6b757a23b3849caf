/*
 * Uploads files one after another to an HTTP endpoint as multipart/form-data POST requests on its
 * own thread, and reports progress and results through a shared RTUpload.Shared object. run calls
 * sendFile for each file. sendFile turns the "name=value&..." parameter string into form parts,
 * adds a file part, streams the file in chunks of up to 1024 bytes and reads the server's reply as
 * an id wrapped in FILEID tags. run then publishes the comma-separated ids and names of the
 * uploads that succeeded. The shared object is used without null checks, so it must be supplied
 * through the four-argument constructor.
 */
package de.dalteria.servicecenter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JOptionPane;

public class HttpFileUploader extends Thread {

    private URL               myUploadUrl;
    private File[]            myFiles;
    private String            myParameter;
    /**
     * Reassigned on each sendFile call and closed in that call's finally block.
     */
    private FileInputStream   fileInputStream       = null;
    /**
     * Receives the current file name, the percentage, the accumulated responses, the last error
     * and the final results.
     */
    private RTUpload.Shared   myProgressBarCounter  = null;

    HttpFileUploader() {
    }

    /**
     * If the URL is malformed, only a log line is written and myUploadUrl stays null. sendFile
     * then fails at openConnection, records the error and returns -1.
     */
    HttpFileUploader(String aUrl,
                     File[] aFiles,
                     String aParameter,
                     RTUpload.Shared aProgressBarCounter) {
        try {
            this.myUploadUrl = new URL(aUrl);
        } catch (Exception ex) {
            System.out.println("MALFORMATED URL: " + aUrl);
        }
        this.myFiles = aFiles;
        this.myParameter = aParameter;
        this.myProgressBarCounter = aProgressBarCounter;
    }

    @Override
    public void run() {
        String myFileNames = "";
        String myFileIds = "";
        long myInsertId = -1;
        if (myFiles != null) {
            for (int i = 0; i < myFiles.length; i++){
                myInsertId = sendFile(myFiles[i]);
                // Files that return -1 are left out of both lists, so ids and names stay matched
                // by position. For example, ids 12 and 15 for a.txt and c.txt, with b.txt failing,
                // give "12,15" and "a.txt,c.txt".
                if (myInsertId > -1){
                    if (myFileIds.length() > 0 ) {
                        myFileIds += ",";
                    }
                    myFileIds += myInsertId;
                    if (myFileNames.length() > 0 ) {
                        myFileNames += ",";
                    }
                    myFileNames += myFiles[i].getName();
                }
            }              
        }
        // Sets the count to 100 even when uploads failed, and sets the finished flag only after
        // the result lists are stored.
        myProgressBarCounter.setCount(100);
        myProgressBarCounter.setName("");
        myProgressBarCounter.setFileNames(myFileNames);
        myProgressBarCounter.setFileIds(myFileIds);        
        myProgressBarCounter.setFinished(true);
    }

    /**
     * Sends a file together with the request parameters as multipart form data.
     * 
     * @param myFile the file to upload
     * @return the insert id returned by the server, or -1 on failure
     */
    public long sendFile(File myFile) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        long myInsertId = -1;
        int bytesRead, bytesAvailable, bufferSize;
        int maxBufferSize = 1024;
        byte[] buffer;
        String mFormBody = "";
        String response = "";
        long totalread = 0;
        long heapFreeSize = Runtime.getRuntime().freeMemory();
        System.out.println("heapFreeSize=" + heapFreeSize);
        if (myFile == null)
            return myInsertId;
        System.out.println("HttpFileUploader Start ...");
        try {
            long lengthofFile = myFile.length();
            String fileNameOnly = new String(myFile.getName());
            myProgressBarCounter.setName(fileNameOnly);
            fileInputStream = new FileInputStream(myFile);
            // available() serves as the file size here, and it also sizes the first read.
            bytesAvailable = fileInputStream.available(); 
            // Rejects the file when it is larger than the free heap plus 5 MB. With 10 MB free,
            // the limit is 15 MB. The modal dialog is shown from this worker thread.
            if (bytesAvailable > (heapFreeSize + (5 * 1024 * 1024))) {
                JOptionPane.showMessageDialog(null ,"Filesize is to big (Size=" + (bytesAvailable / 1024) + " KB) \n Only " + (heapFreeSize / 1024) + " KB of free memory in VM available. ", "Error",JOptionPane.ERROR_MESSAGE ); 
                return myInsertId;
            }
            System.out.println("Open a HTTP connection to the URL");
            HttpURLConnection conn = (HttpURLConnection) myUploadUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setAllowUserInteraction(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            // Only segments with exactly one "=" become form parts. In "a=1&b&c=x=y", only a is
            // sent. "a=" also splits to a single element, so it is skipped.
            String[] myParameterArray = myParameter.split("&");
            for(int i = 0; i < myParameterArray.length; i++){
                String[] myParameterPair = myParameterArray[i].split("=");
                if (myParameterPair.length == 2){
                    String name = myParameterPair[0];
                    String value = myParameterPair[1];                      
                    System.out.println("\"" + myParameterPair[0] + "\"" + "=" + "\"" + myParameterPair[1] + "\"");
                    mFormBody += twoHyphens + boundary + lineEnd;
                    mFormBody += "Content-Disposition: form-data; name=\""+ name + "\"" + lineEnd;
                    mFormBody += lineEnd;
                    mFormBody += value;
                    mFormBody += lineEnd;
                } else {
                    System.out.println("Invalid Request Parameter" + "\"" + myParameterArray[i] + "\"");
                }
            }
            // blob 
            mFormBody += twoHyphens + boundary + lineEnd;
            mFormBody += "Content-Disposition: form-data; name=\"blob\";" + "filename=\"" + myFile.getName() + "\"" + lineEnd;
            // Guesses the MIME type from the file extension and falls back to a generic binary
            // type.
            String contentType = HttpURLConnection.guessContentTypeFromName(myFile.getName());
            if (contentType == null ) contentType = "application/octet-stream";
            mFormBody += "Content-Type: " + contentType + lineEnd;
            mFormBody += lineEnd;
            String mFormTail = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
            // writeBytes sends one byte per char, so the string lengths equal the bytes sent.
            // Fixed-length streaming requires exactly this many bytes to be written.
            long contentLength = mFormBody.length() + mFormTail.length() + myFile.length();
            // Sent as it is written, so the body is not held in memory.
            conn.setFixedLengthStreamingMode(contentLength);
            conn.connect();
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            // Write out the bytes of the content string to the stream.
            outputStream.writeBytes(mFormBody);
            System.out.println("messageHeader" + mFormBody);
            System.out.println("Headers are written");
            // For an empty file, bufferSize is 0, the read returns 0 and the loop never runs.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            totalread += bytesRead;
            // Each pass writes the chunk it already holds and then reads the next one. When
            // available() reaches 0, a zero-length read returns 0 and the loop ends.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                totalread += bytesRead;
                float myPercentCount = totalread;
                // Divides as float to avoid integer division. For example, 512 of 2048 bytes gives
                // 25.
                myProgressBarCounter.setCount((int) ((myPercentCount / lengthofFile) * 100));
                System.out.println("totalread" + totalread);
            }
            System.out.println("File is written");
            fileInputStream.close();
            // The closing boundary follows the file bytes. Together with mFormBody, it makes up
            // the declared content length.
            outputStream.writeBytes(mFormTail);
            outputStream.flush();
            outputStream.close();
            System.out.println("Getting Response ...");
            // Read response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            System.out.println("Response:" + response);
            myProgressBarCounter.setInfo(myProgressBarCounter.getInfo() + "\n" + response);
            // Removes the first opening and closing FILEID tags, so "<FILEID>42</FILEID>" gives
            // "42". Any other text makes parseLong fail, and the response is stored as the last
            // error.
            String myXmlId = response.replaceFirst("<FILEID>", "").replaceFirst("</FILEID>", "");
            try {
                myInsertId = Long.parseLong(myXmlId);
                System.out.println("Insert Id is " + myInsertId);
            } catch (Exception e) {
                myProgressBarCounter.setLastError("Error Invalid Insert Id:\n" + response);
                System.out.println("Invalid Insert Id");
                myInsertId = -1;
            } finally {
                // Runs whether or not the id parsed, so the connection is released in both cases.
                outputStream.close();
                conn.disconnect();
            }
            System.out.println("... HttpFileUploader End");
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage() + "\n");
            ex.printStackTrace();
            myProgressBarCounter.setLastError("Error: " + ex.getMessage());
        } finally {
            try {
                // On the success path the stream was already closed. A second close on a
                // FileInputStream has no effect.
                if (fileInputStream != null) fileInputStream.close();
            } catch (Exception ex) {
                System.out.println("Error: " + ex.getMessage());
            }
        }
        return myInsertId;
    }
}
