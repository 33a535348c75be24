package util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
  * Helper class to read files from the local file system.
  *
  * <p>See class VRFileWriter for the respective writing API.
  */

public class VRFileReader
{
    /**
      * read the contents of a file.
      *
      * <p><em>Additional notes:</em>
      *  <ul>
      *   <li> every line read from the file is trimmed.
      *  </ul>
      *
      * @param filename    the file to load
      *
      * @return            the file contents as a <code>String</code>, or
      *                    <code>null</code> if file not found or not readable
      */

    public static String read(String filename)
    {
        String returnstring = "";

        BufferedReader in = null;
        StringBuffer strbuffer = new StringBuffer(1024);
        FileReader filereader = null;

        try
        {
            filereader = new FileReader(filename);
            in = new BufferedReader(filereader, 1024);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("ERROR: could not find file " + filename);
            // Null when the file cannot be opened, as on a read error below.
            return null;
        }

        // reader closes in however the reading ends
        try (BufferedReader reader = in)
        {
      
            // Each line is trimmed and joined with "\n", so indentation and original line endings
            // are lost.
            for (
                String line;
                (line = in.readLine()) != null;
                strbuffer = strbuffer.append(line.trim() + "\n") )
            {}

            in.close();
            filereader.close();

            // One extra newline follows the last line; an empty file yields "\n".
            strbuffer = strbuffer.append("\n");
            returnstring = strbuffer.toString();
        }
        catch (IOException e)
        {
            // On a read error the partial text is dropped, and null is returned.
            e.printStackTrace();
            returnstring = null;
        }

        return returnstring;
    }
}
