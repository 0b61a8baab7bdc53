/*
 * Sends mail through a remote web service in a fixed sequence of HTTP calls. sendEmail splits the
 * recipient list and calls sendRequest once per recipient. sendRequest first GETs a session token,
 * then POSTs each attachment under that token, then POSTs the message itself. Each step parses the
 * reply with XmlReader and goes on only when its statusCode element reads 1. Failures come back as
 * negative int codes rather than exceptions, and a time-derived value mixed with random text is
 * sent as ct in every first request.
 */
package app.crypt;
import com.velronia.crypto.Base64Codec;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velronia.syncrify.client.ClientConfig;
import app.xml.XmlReader;
import logging.Logger;

public final class EmailSender {
    /**
     * Runs the input through ClientUtils.scramble, keeps only the digit characters of the result
     * and converts them with ClientUtils.toLong, passing -2 as its second argument; a null input
     * returns -1 without any conversion.
     */
    private static long digitsToLong(String originalNumberStr) {
        StringBuffer sb;
        char[] tmp;
        if (originalNumberStr == null) {
            return -1;
        }
        sb = new StringBuffer();
        tmp = ClientUtils.scramble(originalNumberStr).toCharArray();
        for (char one : tmp) {
            if (Character.isDigit(one)) {
                sb.append(one);
            }
        }
        
        return ClientUtils.toLong(sb.toString(), -2);
    }
    
    /**
     * Only the status of the last recipient is returned, since each loop pass overwrites
     * returnValue; a null list gives 0, and a list that yields no recipients leaves the initial
     * -100.
     */
    public final int sendEmail(int applicationId, String customerName, String serialNumber, String defaultFrom, String defaultFromName, String recipientList, String subject, String body, boolean isHTML, AnonymousFlag flag, List<File> listOfAttachments) {
        List<String> recipientEmail;
        int returnValue = -100;
        
        if (recipientList == null) {
            return 0;
        }
        recipientEmail = ClientUtils.toList(recipientList);
        for (String oneRecipient : recipientEmail) {
            returnValue = sendRequest(1, customerName, serialNumber, defaultFrom, defaultFromName, oneRecipient, subject, body, null, isHTML, flag);
        }
        
        return returnValue;
    }
    
    /**
     * Returns the server's final statusCode or a local code: -101 when a reply is not parseable
     * XML, -102 on an IOException from any request, and -104 when an attachment is missing or too
     * large; the server's own code is returned as soon as any step reports something other than 1.
     */
    private int sendRequest(int applicationId, String customerName, String serialNumber, String defaultFrom, String defaultFromName, String recipientEmail, String subject, String body, List<File> listOfAttachments, boolean isHTML, AnonymousFlag flag) {
        long magicNumberLong;
        String serverURL;
        StringBuffer sb;
        char[] magicNumberCharArray;
        ClientConfig xmlRequester = new ClientConfig();
        Map<String, String> parameters;
        XmlReader loader;
        int returnValue;
        
        // Build a magic number from the current time
        String magicNumber = System.currentTimeMillis() + "";
        sb = new StringBuffer();
        magicNumberCharArray = ClientUtils.scramble(magicNumber).toCharArray();
        // ClientUtils.randomString(2) is appended after every index that is a multiple of three;
        // for a scrambled value of 13 characters that is after indices 0, 3, 6, 9 and 12, five
        // insertions in all.
        for (int i = 0; i < magicNumberCharArray.length; i++) {
            sb.append(magicNumberCharArray[i]);
            if (i % 3 == 0) {
                sb.append(ClientUtils.randomString(2));
            }
        }
        magicNumber = sb.toString();
        
        String baseURL = "https://websmtp.mailer.example/WebSmtp/mail.jsp".toString();
        
        try {
            // URLEncoder.encode declares UnsupportedEncodingException, a subclass of IOException,
            // so it is covered by the same handler that returns -102.
            serverURL = baseURL + "?ct=" + magicNumber + "&ai=" + applicationId + "&sn=" + serialNumber + "&cn=" + URLEncoder.encode(customerName, "UTF-8");
            if (flag != null && flag.isSet()) {
                // For an anonymous request the URL is rebuilt without the serial number and
                // customer name; aa carries the digits taken from the already-mixed ct value, and
                // ct itself is sent unchanged.
                magicNumberLong = digitsToLong(magicNumber);
                magicNumberLong = magicNumberLong - 432000000000L; // Anonymous requests send the number shifted by a fixed offset
                serverURL = baseURL + "?ct=" + magicNumber + "&ai=" + applicationId + "&aa=" + magicNumberLong;
            }
            
            String responseXML = xmlRequester.get(serverURL);
            loader = new XmlReader(responseXML);
            
            if (!loader.isParsed()) {
                Logger.log(40000, this, "Invalid response received from websmtp for req1");
                return -101;
            }
            
            // toInt is given -103 as its second argument for the statusCode text; any result other
            // than 1 ends the send here, before any attachment or the message goes out.
            returnValue = ClientUtils.toInt(loader.readElement("statusCode"), -103);
            if (returnValue != 1) {
                return returnValue;
            }
            
            // The token from this first reply becomes the st parameter of every later POST, tying
            // the attachment uploads and the final message to this one exchange.
            String token = loader.readElement("token");
            
            // At this point, the token was obtained successfully.
            if (listOfAttachments != null) {
                for (File oneFile : listOfAttachments) {
                    if (!oneFile.exists()) {
                        Logger.log(40000, this, "Expected attachment file not found. " + oneFile.getAbsolutePath());
                        return -104;
                    }

                    // The cap is 10 × 1024 × 1024 = 10,485,760 bytes. It also bounds the memory
                    // used below, where the whole file is read and Base64-encoded, about
                    // 13,981,016 characters at the cap.
                    if (oneFile.length() > 1024 * 1024 * 10) { // Maximum size is 10 MB
                        Logger.log(40000, this, "Attachment is too big. Max allowed size is 10MB. " + oneFile.getAbsolutePath());
                        return -104;
                    }
                    
                    // Create the hashmap to pass as a parameter to the URL (served by the service provider)
                    parameters = new HashMap<>();
                    parameters.put("st", token);
                    parameters.put("att", "1");
                    parameters.put("sz", oneFile.length() + "");
                    parameters.put("fn", oneFile.getName());
                    parameters.put("dt", new String(Base64Codec.encode(ClientUtils.readFile(oneFile))));

                    // Each request uses a fresh ClientConfig; uploads go through postWithTimeout
                    // with a 600000 timeout argument, while the final message uses plain post.
                    xmlRequester = new ClientConfig();
                    responseXML = xmlRequester.postWithTimeout(baseURL, parameters, "UTF-8", 600000);
                    loader = new XmlReader(responseXML);

                    if (!loader.isParsed()) {
                        Logger.log(40000, this, "Invalid response received from websmtp for req2");
                        return -101;
                    }

                    returnValue = ClientUtils.toInt(loader.readElement("statusCode"), -103);
                    if (returnValue != 1) {
                        return returnValue;
                    }
                }
                
                // At this point, the attachment was uploaded successfully.
            }
            
            // Create the hashmap to pass as a parameter to the URL (served by the service provider)
            parameters = new HashMap<>();
            parameters.put("st", token);
            parameters.put("fe", defaultFrom);
            // A null sender name is sent as an empty string, and rc carries the HTML flag as "1"
            // or "0".
            parameters.put("fn", defaultFromName == null ? "" : defaultFromName);
            parameters.put("r", recipientEmail);
            parameters.put("sj", subject);
            parameters.put("bd", body);
            parameters.put("rc", isHTML ? "1" : "0");
            
            xmlRequester = new ClientConfig();
            responseXML = xmlRequester.post(baseURL, parameters);
            loader = new XmlReader(responseXML);

            if (!loader.isParsed()) {
                Logger.log(40000, this, "Invalid response received from websmtp for req3");
                return -101;
            }

            // Here returnValue is the status of the message POST itself, read through toInt with
            // -103 as the second argument.
            returnValue = ClientUtils.toInt(loader.readElement("statusCode"), -103);
            
        } catch (IOException e) {
            Logger.log(40000, this, "Unable to send email. " + e.getClass().getName() + " - " + e.getMessage());
            returnValue = -102;
        }
        
        return returnValue;
    }
    
}
