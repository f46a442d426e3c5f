/*
 * Standalone program that decompresses a gzip file at a fixed path and prints it chunk by chunk,
 * each with its byte count.
 */
package com.bravidor.mini.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class AjavaUnzipObjectDemo {

    public static void main(String[] args) {
        //解压
        printTxt();
    }

    private static void printTxt() {
        try {
            FileInputStream fis = new FileInputStream(new File("/Users/Mac/Documents/workspace_idea/qbmini/src/gzip.txt"));
            GZIPInputStream gis = new GZIPInputStream(fis);
            int BUFFER = 4096;
            byte data[] = new byte[BUFFER];
            int count;
            // read returns up to 4096 bytes, or -1 at the end. Only the first count bytes are
            // decoded, using the default charset, so a character split between two chunks is
            // decoded in two separate pieces.
            while ((count = gis.read(data, 0, BUFFER)) != -1) {
                System.out.println("count=" + count + "\tdata\t" + new String(data, 0, count));
            }
            gis.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
