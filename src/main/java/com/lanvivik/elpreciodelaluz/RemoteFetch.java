/*
 * Downloads one day of electricity price data from a remote endpoint and turns it into JSON.
 * getXML_ayer, getXML_hoy, getXML_manana and getXML_historico put a single date into URL_REE_2,
 * read the response as text and convert it from XML with org.json's XML.toJSONObject, giving null
 * on any failure. The three _ZIP variants instead save the response as file_<yyyyMMdd>.zip under
 * /mnt/sdcard/tarifadelaluz and extract its entries there through zipEntryFile. Only
 * getXML_hoy_ZIP reads an extracted XML back; the other two return null on every path. All methods
 * are static and share the utils instance and the log_enable flag, and the ZIP variants need that
 * folder to exist before they run.
 */
package com.lanvivik.elpreciodelaluz;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.XML;

public class RemoteFetch {

    // URLs para REE
    static String URL_REE = "http://www.esios.ree.es/Solicitar?fileName=%s&fileType=xml&idioma=es";
    /**
     * The first %s fills end_date (ending at 23:59:59) and the second fills start_date (starting
     * at 00:00:00); every caller passes the same yyyy-MM-dd value to both, so each request covers
     * exactly one calendar day.
     */
    static String URL_REE_2 ="https://api.esios.ree.es/archives/80/download?date_type=datos&end_date=%sT23:59:59.00:00&locale=es&start_date=%sT00:00:00.00:00";

    // Log
    static boolean log_enable = false;

    /**
     * A single Utils instance shared by all the static methods, used here only for appendLog.
     */
    static Utils utils = new Utils();

    // Resuelve la ruta de una entrada ZIP dentro del directorio indicado
    private static File zipEntryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir);
        File file = new File(base, entryName);
        // Canonical paths resolve "." and ".." segments, so the entry "../x.xml" under
        // /mnt/sdcard/tarifadelaluz/ becomes /mnt/sdcard/x.xml; the base loses its trailing slash,
        // which is why the check below adds File.separator itself.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Accepts only the base itself or a path strictly below it; the separator suffix stops a
        // sibling such as tarifadelaluz2/x from passing a plain prefix test. Anything else ends
        // the extraction with an IOException, which the caller's unzip handler catches.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entrada ZIP fuera del directorio: " + entryName);
        }
        return file;
    }

    // Metodos para Recuperar los archivos XML

    public static JSONObject getXML_ayer() {

        // Stays null unless both the download and the XML conversion succeed, so callers must
        // treat null as no data.
        JSONObject DatosJSON = null;

        Calendar calendar = Calendar.getInstance();

        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);
        utils.appendLog("REMOTEFETCH_getXML_ayer", log_enable);

        // Moves back one day; Calendar.add rolls over month and year boundaries, so the first day
        // of a month yields the last day of the previous one.
        calendar.add(Calendar.DATE, -1);
        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormatApi = sdfapi.format(calendar.getTime());


        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            //Open a connection to that URL.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // For HTTP statuses of 400 and above, getInputStream throws instead of returning the
            // body, which sends the method to the catch block with a null result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer json = new StringBuffer(1024);
            String tmp="";
            // readLine strips line terminators, so "\n" is appended to keep the text's line breaks
            // before parsing; bytes are decoded with the platform default charset.
            while((tmp=reader.readLine())!=null){
                json.append(tmp).append("\n");
            }
            reader.close();

            // Devuelve un objeto JSON
            DatosJSON = XML.toJSONObject(json.toString());

            // Log OK
            utils.appendLog("REMOTEFETCH_getXML_ayer - Correcto", log_enable);

        }catch (Exception e){
            // Catches everything from building the URL to the XML conversion, so the method never
            // throws and reports failure only through the null return.
            Log.e("REMOTEFETCH","Error: "+e.toString());

            // Log con errores
            utils.appendLog("REMOTEFETCH_getXML_ayer - Error: "+e.toString(), log_enable);
        }

        // Devuelve un objeto JSON
        return DatosJSON;
    }

    /**
     * Fetches the data for two days before today and leaves the extracted files on disk; the
     * return value is always null.
     */
    public static JSONObject getXML_ayer_ZIP() {

        Calendar calendar = Calendar.getInstance();

        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);

        calendar.add(Calendar.DATE, -2);
        String dateFormat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormat = sdf.format(calendar.getTime());
        String DateFormatApi = sdfapi.format(calendar.getTime());
        // Rebuilds the same name the download writes to, so the extraction step reopens exactly
        // that file.
        String DateFormatApiZip = "file_"+DateFormat+".zip";


        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            //Open a connection to that URL.
            URLConnection ucon = url.openConnection();
            ucon.connect();

            // getContentLength gives -1 when the server sends no length; the value is only logged.
            int file_length = ucon.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + file_length);
            // url.openStream() opens a new connection rather than reading from ucon, and the body
            // is copied from it in 1024-byte chunks.
            InputStream is = new BufferedInputStream(url.openStream());
            // Replaces any earlier archive for the same date, and throws if
            // /mnt/sdcard/tarifadelaluz does not exist.
            OutputStream os = new FileOutputStream("/mnt/sdcard/tarifadelaluz/file_"+DateFormat+".zip");

            byte data[] = new byte[1024];
            int count;

            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }

            // Flushing and closing before the reopen below makes sure every downloaded byte is on
            // disk.
            os.flush();
            os.close();
            is.close();



            // A separate try block: a failed extraction is logged under ERRORZIP and leaves the
            // downloaded zip in place, while download failures go to the outer handler.
            try {
                FileInputStream in = new FileInputStream("/mnt/sdcard/tarifadelaluz/" + DateFormatApiZip);
                ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(in));
                ZipEntry zipentry;
                byte[] buffer = new byte[1024];
                // Entries are handled in archive order, and every entry path goes through
                // zipEntryFile before anything is created or written.
                while ((zipentry = zipin.getNextEntry()) != null) {
                    String entryName = zipentry.getName();
                    if (zipentry.isDirectory()) {
                        File file = zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName);
                        file.mkdirs();
                    } else {
                        // A file with the same name is overwritten.
                        FileOutputStream out = new FileOutputStream(zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName));
                        int lent;
                        while ((lent = zipin.read(buffer)) != -1) {
                            out.write(buffer, 0, lent);
                        }
                        out.close();
                        zipin.closeEntry();
                        is.close();
                    }
                }
                zipin.close();
            } catch (Exception e) {
                Log.e("ERRORZIP", "Error al unzip: " + e.toString());
            }

        }catch (Exception e){
            Log.e("REMOTEFETCH","Error: "+e.toString());
        }

        return null;
    }

    /// Devuelve un objeto JSONObject con los datos de hoy ///
    public static JSONObject getXML_hoy() {

        JSONObject DatosJSON = null;

        Calendar calendar = Calendar.getInstance();

        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);
        utils.appendLog("REMOTEFETCH_getXML_hoy", log_enable);

        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        // Today's date with no offset, in the yyyy-MM-dd form the URL expects.
        String DateFormatApi = sdfapi.format(calendar.getTime());


        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            Log.d("URL","URL: "+url.toString());
            //Open a connection to that URL.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer json = new StringBuffer(1024);
            String tmp="";
            while((tmp=reader.readLine())!=null){
                json.append(tmp).append("\n");
            }
            reader.close();

            // Devuelve un objeto JSON
            DatosJSON = XML.toJSONObject(json.toString());

            // Log OK
            utils.appendLog("REMOTEFETCH_getXML_hoy - Correcto", log_enable);

        }catch (Exception e){
            Log.e("REMOTEFETCH","Error: "+e.toString());

            // Log con errores
            utils.appendLog("REMOTEFETCH_getXML_hoy - Error: "+e.toString(), log_enable);
        }

        // Devuelve un objeto JSON
        return DatosJSON;
    }

    /**
     * Downloads the archive for yesterday, extracts it, then parses the extracted XML named after
     * today's date.
     */
    public static JSONObject getXML_hoy_ZIP(){

        // calendar_new stays on today and names the XML that is read back, while calendar moves
        // back one day for the request and the zip name.
        Calendar calendar_new = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();


        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);

        calendar.add(Calendar.DATE, -1);
        String dateFormat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormat = sdf.format(calendar.getTime());
        String DateFormatApi = sdfapi.format(calendar.getTime());

        String DateFormat_new = sdf.format(calendar_new.getTime());

        String DateFormatApiZip = "file_"+DateFormat+".zip";

        JSONObject DatosJSON = null;


        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            //Open a connection to that URL.
            URLConnection ucon = url.openConnection();
            ucon.connect();

            int file_length = ucon.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + file_length);
            InputStream is = new BufferedInputStream(url.openStream());
            OutputStream os = new FileOutputStream("/mnt/sdcard/tarifadelaluz/file_"+DateFormat+".zip");

            byte data[] = new byte[1024];
            int count;

            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }

            os.flush();
            os.close();
            is.close();


            try {
                FileInputStream in = new FileInputStream("/mnt/sdcard/tarifadelaluz/" + DateFormatApiZip);
                ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(in));
                ZipEntry zipentry;
                byte[] buffer = new byte[1024];
                while ((zipentry = zipin.getNextEntry()) != null) {
                    String entryName = zipentry.getName();
                    if (zipentry.isDirectory()) {
                        File file = zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName);
                        file.mkdirs();
                    } else {
                        FileOutputStream out = new FileOutputStream(zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName));
                        int lent;
                        while ((lent = zipin.read(buffer)) != -1) {
                            out.write(buffer, 0, lent);
                        }
                        out.close();
                        zipin.closeEntry();
                        is.close();
                    }
                }
                zipin.close();

                // Leer el archivo XML
                String xml = "/mnt/sdcard/tarifadelaluz/pvpcdesglosehorario_"+DateFormat_new+".xml";
                // Looks for pvpcdesglosehorario_ followed by today's yyyyMMdd; if the archive held
                // no such entry, this throws FileNotFoundException, which the unzip handler logs,
                // and the method returns null.
                FileInputStream fis = new FileInputStream(xml);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuffer json = new StringBuffer(1024);
                String tmp="";
                while((tmp=reader.readLine())!=null){
                    json.append(tmp).append("\n");
                }
                reader.close();

                // Devuelve un objeto JSON
                DatosJSON = XML.toJSONObject(json.toString());

            } catch (Exception e) {
                Log.e("ERRORZIP", "Error al unzip: " + e.toString());
            }

        }catch (Exception e){
            Log.e("REMOTEFETCH","Error: "+e.toString());
        }

        // Non-null only when the download, the extraction and the conversion of today's file all
        // succeed.
        return DatosJSON;

    }

    /// Devuelve un objeto JSONObject con los datos de mañana ///
    public static JSONObject getXML_manana() {

        JSONObject DatosJSON = null;

        Calendar calendar = Calendar.getInstance();

        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);
        utils.appendLog("REMOTEFETCH_getXML_mañana", log_enable);

        // One day ahead; the yyyyMMdd form is only logged, and the request uses the yyyy-MM-dd
        // form.
        calendar.add(Calendar.DATE, +1);
        String dateFormat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormat = sdf.format(calendar.getTime());
        String DateFormatApi = sdfapi.format(calendar.getTime());

        Log.d("REMOTEFETCH","Date MAÑANA: "+DateFormat);

        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            Log.d("URL","URL: "+url.toString());
            //Open a connection to that URL.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer json = new StringBuffer(1024);
            String tmp="";
            while((tmp=reader.readLine())!=null){
                json.append(tmp).append("\n");
            }
            reader.close();

            // Devuelve un objeto JSON
            DatosJSON = XML.toJSONObject(json.toString());

            // Log OK
            utils.appendLog("REMOTEFETCH_getXML_mañana - Correcto", log_enable);

        }catch (Exception e){
            Log.e("REMOTEFETCH","Error: "+e.toString());

            // Log con errores
            utils.appendLog("REMOTEFETCH_getXML_mañana - Error: "+e.toString(), log_enable);
        }

        // Devuelve un objeto JSON
        return DatosJSON;
    }

    /**
     * Applies no date offset: today's date is used for both the request and the zip name, and the
     * method returns null on every path.
     */
    public static JSONObject getXML_manana_ZIP()
    {
        Calendar calendar = Calendar.getInstance();

        // Logs
        utils.appendLog(calendar.getTime().toString(), log_enable);

        String dateFormat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateFormatApi = "yyyy-MM-dd";
        SimpleDateFormat sdfapi = new SimpleDateFormat(dateFormatApi);
        String DateFormat = sdf.format(calendar.getTime());
        String DateFormatApi = sdfapi.format(calendar.getTime());
        String DateFormatApiZip = "file_"+DateFormat+".zip";


        try{
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            //Open a connection to that URL.
            URLConnection ucon = url.openConnection();
            ucon.connect();

            int file_length = ucon.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + file_length);
            InputStream is = new BufferedInputStream(url.openStream());
            OutputStream os = new FileOutputStream("/mnt/sdcard/tarifadelaluz/file_"+DateFormat+".zip");

            byte data[] = new byte[1024];
            int count;

            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }

            os.flush();
            os.close();
            is.close();

            try {
                FileInputStream in = new FileInputStream("/mnt/sdcard/tarifadelaluz/" + DateFormatApiZip);
                ZipInputStream zipin = new ZipInputStream(new BufferedInputStream(in));
                ZipEntry zipentry;
                byte[] buffer = new byte[1024];
                while ((zipentry = zipin.getNextEntry()) != null) {
                    String entryName = zipentry.getName();
                    if (zipentry.isDirectory()) {
                        File file = zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName);
                        file.mkdirs();
                    } else {
                        FileOutputStream out = new FileOutputStream(zipEntryFile("/mnt/sdcard/tarifadelaluz/", entryName));
                        int lent;
                        while ((lent = zipin.read(buffer)) != -1) {
                            out.write(buffer, 0, lent);
                        }
                        out.close();
                        zipin.closeEntry();
                        is.close();
                    }
                }
                zipin.close();
            } catch (Exception e) {
                Log.e("ERRORZIP", "Error al unzip: " + e.toString());
            }

        }catch (Exception e){
            Log.e("REMOTEFETCH","Error: "+e.toString());
        }

        return null;
    }

    /// Devuelve un objeto JSONObject con los datos de la fecha indicada ///
    public static JSONObject getXML_historico(String DateFormatApi) {

        JSONObject DatosJSON = null;

        try{
            // The caller must pass the date already formatted as yyyy-MM-dd; it goes into both URL
            // slots unchanged, and this method writes nothing through utils.appendLog.
            URL url = new URL(String.format(URL_REE_2, DateFormatApi, DateFormatApi));
            //Open a connection to that URL.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer json = new StringBuffer(1024);
            String tmp="";
            while((tmp=reader.readLine())!=null){
                json.append(tmp).append("\n");
            }
            reader.close();

            // Devuelve un objeto JSON
            DatosJSON = XML.toJSONObject(json.toString());

        }catch (Exception e){
            // Failures reach only Log.e, and the null result is returned to the caller.
            Log.e("REMOTEFETCH","Error: "+e.toString());
        }

        // Devuelve un objeto JSON
        return DatosJSON;
    }

}
