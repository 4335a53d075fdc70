package jp.fentania.dbpfclient.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Tells the concrete format of an XML model file from its root element: "sbml", "phml" or
 * "isml", or "" when the root is none of them or the file is not XML.
 */
public class XMLFormatDetector {
    private static final String[] FORMATS = { "sbml", "phml", "isml" };

    private XMLFormatDetector() {
    }

    public static String detect(File file) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(file)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamReader.START_ELEMENT) {
                    String root = reader.getLocalName().toLowerCase();
                    for (String format : FORMATS) {
                        if (format.equals(root)) {
                            return format;
                        }
                    }
                    return "";
                }
            }
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (XMLStreamException | IOException ex) {
            return "";
        }
        return "";
    }
}
