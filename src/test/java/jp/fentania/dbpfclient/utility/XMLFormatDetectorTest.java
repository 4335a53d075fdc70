/*
 * Checks that XMLFormatDetector.detect names a file's format by its root element, returning sbml,
 * phml or isml. It returns an empty string both for XML with another root and for text that is not
 * XML, and a missing file throws FileNotFoundException instead.
 */
package jp.fentania.dbpfclient.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLFormatDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String contents) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void detectsTheFormatFromTheRootElement() throws Exception {
        // The declaration, comment and namespace that come before the root must not hide the sbml
        // element.
        assertEquals("sbml", XMLFormatDetector.detect(file(
                "<?xml version=\"1.0\"?>\n<!-- a model -->\n<sbml xmlns=\"http://www.sbml.org/sbml/level2\"><model/></sbml>")));
        assertEquals("phml", XMLFormatDetector.detect(file("<phml xmlns=\"http://www.physiome.jp/ns/phml\"/>")));
        assertEquals("isml", XMLFormatDetector.detect(file("<isml version=\"1.0\"><header/></isml>")));
        // XML of another format, and a file that is not XML at all
        assertEquals("", XMLFormatDetector.detect(file("<cellml><sbml/></cellml>")));
        assertEquals("", XMLFormatDetector.detect(file("load_file(\"nrngui.hoc\")")));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsReported() throws Exception {
        XMLFormatDetector.detect(new File(tmp.getRoot(), "missing.xml"));
    }
}
