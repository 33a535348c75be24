/*
 * Writes a StringBuffer or a String to a file, replacing any earlier contents, in the platform's
 * default encoding. For null content, both overloads print an error and write nothing. Any failure
 * is printed, not thrown, so callers are not told whether the write happened.
 */
package util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

public class VRFileWriter
{
    public static void write(String filename, StringBuffer content)
    {
        if (content == null)
        {
            System.out.println("ERROR VRFileWriter: content == null");
            return;
        }

        // Opening the writer truncates an existing file; it is closed however the writing ends.
        try (FileWriter filewriter = new FileWriter(filename))
        {
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            PrintWriter pw = new PrintWriter(bufferedwriter);

            int length = content.length();

            // Each character goes straight to filewriter, so the wrapping buffered and print
            // writers never hold data to flush.
            for (int i = 0; i < length; i++)
            {
                filewriter.write(content.charAt(i));
            }

            // Closing pw closes the writers it wraps, so the later closes and the try's own close
            // find them already closed.
            pw.close();
            bufferedwriter.close();
            filewriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void write(String filename, String content)
    {
        if (content == null)
        {
            System.out.println("ERROR VRFileWriter: content == null");
            return;
        }

        try (FileWriter filewriter = new FileWriter(filename))
        {
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            PrintWriter pw = new PrintWriter(bufferedwriter);
            // The whole string is written in one call, with the same close sequence as the
            // StringBuffer overload.
            filewriter.write(content);

            pw.close();
            bufferedwriter.close();
            filewriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
