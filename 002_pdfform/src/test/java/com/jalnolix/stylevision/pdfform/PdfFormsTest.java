/*
 * Tests PdfForms in both directions. Form definitions written as small XML files become AcroForm
 * fields on a blank one-page template, and filled PDFs are exported back as XML or FDF. Results
 * are read back with PDFBox and looked up by field partial name. Further cases cover hand-built
 * widget dictionaries with no AcroForm, duplicate ids, font and colour attributes, restoring
 * System.err after failures, and the usage message on wrong arguments.
 */
package com.jalnolix.stylevision.pdfform;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfFormsTest
{
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static String template;

    /**
     * Every element sits on page-index 1, which is PDFBox page 0, with top 500 and a 40 by 20 box;
     * only left and the body vary. The rectangle check expects left 10 to give [10,500,50,520]: x
     * runs from left to left+width and y from top to top+height.
     */
    static String el(String type, String id, String attrs, int left, String body)
    {
        return "<pdf-form-element page-index=\"1\" type=\"" + type + "\" id=\"" + id + "\" " + attrs + ">"
            + "<absolute-pos left=\"" + left + "\" top=\"500\" width=\"40\" height=\"20\"/>" + body + "</pdf-form-element>";
    }

    static String xml(String name, String... elements) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        // Wraps the elements in a version 1 pdf-form root and returns the path of the written
        // file.
        Files.write(f.toPath(), ("<pdf-form version=\"1\">" + String.join("", elements) + "</pdf-form>").getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    static String path(String name) { return new File(tmp.getRoot(), name).getPath(); }

    static Map<String, PDField> fields(PDDocument doc)
    {
        Map<String, PDField> m = new HashMap<>();
        // getFieldTree also yields child fields, so a radio group is found under its group name. A
        // repeated partial name keeps the last field seen.
        for (PDField f : doc.getDocumentCatalog().getAcroForm().getFieldTree())
            m.put(f.getPartialName(), f);
        return m;
    }

    /**
     * Reads a name from the field's /A action dictionary: /S gives the action type and /N a named
     * action.
     */
    static String action(PDField f, COSName key) { return ((COSDictionary) f.getCOSObject().getDictionaryObject(COSName.A)).getNameAsString(key); }

    @BeforeClass
    public static void makeTemplate() throws IOException
    {
        // A blank single-page PDF that the create tests use as their template.
        template = path("template.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(template);
        }
    }

    @Test
    public void createPutsEveryFormTypeIntoThePdf() throws Exception
    {
        String form = xml("all.xml",
            el("text", "name", "friendly-id=\"Name\"", 10, "<text>Jane</text>"),
            el("checkbox", "agree", "checked=\"yes\"", 60, ""),
            el("radio", "s", "group-name=\"size\"", 110, ""),
            el("radio", "m", "group-name=\"size\" checked=\"yes\"", 160, ""),
            el("reset", "rst", "", 210, ""), el("clear", "clr", "", 260, ""),
            el("submit", "sub", "", 310, "<content submit-url=\"http://localhost/s\" submit-type=\"pdf\"/>"),
            el("print", "prn", "", 360, ""), el("next-page", "nxt", "", 410, ""), el("prev-page", "prv", "", 460, ""),
            el("first-page", "fst", "", 510, ""), el("last-page", "lst", "", 560, ""));
        // Three arguments run the create path: template, form definition, then output.
        PdfForms.main(new String[] { template, form, path("all.pdf") });

        try (PDDocument doc = PDDocument.load(new File(path("all.pdf")))) {
            Map<String, PDField> f = fields(doc);
            // Twelve elements give twelve annotations, even though the two radios share the one
            // field size.
            assertEquals(12, doc.getPage(0).getAnnotations().size());
            assertEquals("PDTextField Jane Name", f.get("name").getClass().getSimpleName() + " " + f.get("name").getValueAsString() + " " + f.get("name").getAlternateFieldName());
            assertEquals("[10.0,500.0,50.0,520.0]", f.get("name").getWidgets().get(0).getRectangle().toString());
            assertEquals("/Helv 12.0 Tf 0.0 0.0 0.0 rg", ((PDTextField) f.get("name")).getDefaultAppearance());
            assertTrue(((PDCheckBox) f.get("agree")).isChecked());
            // The radio group's value is the id of its checked button, here m.
            assertEquals("m", f.get("size").getValueAsString());
            assertEquals(2, f.get("size").getWidgets().size());
            assertEquals("ResetForm", action(f.get("rst"), COSName.S));
            // The clear button carries JavaScript that resets fields by name, checked here for the
            // checkbox.
            assertTrue(((COSDictionary) f.get("clr").getCOSObject().getDictionaryObject(COSName.A)).getString(COSName.JS)
                .contains("jalnolixResetField(this.getField('agree'),'agree');"));
            assertEquals("SubmitForm", action(f.get("sub"), COSName.S));
            String[] named = { "prn", "Print", "nxt", "NextPage", "prv", "PrevPage", "fst", "FirstPage", "lst", "LastPage" };
            // named holds pairs of id and expected named action, so the loop steps by two.
            for (int i = 0; i < named.length; i += 2)
                assertEquals(named[i + 1], action(f.get(named[i]), COSName.N));
        }
    }

    @Test
    public void exportWritesTheFilledValuesAsXmlAndFdf() throws Exception
    {
        PdfForms.createPdf(template, xml("two.xml", el("text", "name", "", 10, ""), el("checkbox", "agree", "", 60, "")), path("two.pdf"));
        try (PDDocument doc = PDDocument.load(new File(path("two.pdf")))) {
            PDAcroForm acro = doc.getDocumentCatalog().getAcroForm();
            // Fills the fields through PDFBox so that the export has values to read.
            acro.getField("name").setValue("Bob");
            ((PDCheckBox) acro.getField("agree")).check();
            doc.save(path("filled.pdf"));
        }
        // Two arguments run the XML export of a filled PDF.
        PdfForms.main(new String[] { path("filled.pdf"), path("data.xml") });
        // Lists this process's open descriptors through Linux /proc to check that the export no
        // longer holds the PDF open. A link that cannot be read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse("the PDF is closed", fds.anyMatch(fd -> {
                try { return Files.readSymbolicLink(fd).toString().equals(path("filled.pdf")); } catch (IOException e) { return false; }
            }));
        }
        // Values are grouped by 1-based page index, and a checked box is written as its on-state
        // name.
        assertTrue(new String(Files.readAllBytes(Paths.get(path("data.xml"))), StandardCharsets.UTF_8)
            .contains("<pdf-form-data><page index=\"1\"><name>Bob</name><agree>Yes</agree></page></pdf-form-data>"));

        // A third -fdf argument switches the output to FDF.
        PdfForms.main(new String[] { path("filled.pdf"), path("data.fdf"), "-fdf" });
        // ISO-8859-1 maps each byte to one char, so the FDF text can be matched exactly as
        // written.
        String fdf = new String(Files.readAllBytes(Paths.get(path("data.fdf"))), StandardCharsets.ISO_8859_1);
        assertTrue(fdf, fdf.startsWith("%FDF") && fdf.contains("/T (name)\n/V (Bob)") && fdf.contains("/T (agree)\n/V /Yes"));
    }

    static COSDictionary field(String ft, String name, COSDictionary widget)
    {
        // Sets the field type and partial name on the dictionary itself, so one dictionary serves
        // as both field and widget.
        widget.setName(COSName.FT, ft);
        widget.setString(COSName.T, name);
        return widget;
    }

    @Test
    public void exportReadsTextOfASeparateWidgetAndCheckboxWithoutFlags() throws Exception
    {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // The text field holds the value while a separate widget points back to it through
            // /Parent. Only the widget is placed on the page.
            COSDictionary text = field("Tx", "kid", new COSDictionary()), textWidget = new COSDictionary();
            text.setString(COSName.V, "Bob");
            textWidget.setItem(COSName.PARENT, text);
            // The checkbox has an appearance state of Yes but no /V or field flags, so the
            // expected Yes can only come from its /AS entry.
            COSDictionary box = field("Btn", "box", new COSDictionary());
            box.setName(COSName.AS, "Yes");
            COSArray annots = new COSArray();
            for (COSDictionary w : new COSDictionary[] { textWidget, box }) {
                w.setName(COSName.SUBTYPE, "Widget");
                annots.add(w);
            }
            // The widgets are set on the page directly and the document has no AcroForm, so the
            // export must find the fields through page annotations.
            page.getCOSObject().setItem(COSName.ANNOTS, annots);
            doc.save(path("widgets.pdf"));
        }
        PdfForms.main(new String[] { path("widgets.pdf"), path("widgets.xml") });
        assertTrue(new String(Files.readAllBytes(Paths.get(path("widgets.xml"))), StandardCharsets.UTF_8)
            .contains("<page index=\"1\"><kid>Bob</kid><box>Yes</box></page>"));
    }

    @Test
    public void duplicateIdOnOnePageIsWarned() throws Exception
    {
        // createPdf returns its console output, which is expected to open with the duplicate-id
        // warning.
        String out = PdfForms.createPdf(template, xml("dup.xml", el("text", "a", "", 10, ""), el("checkbox", "a", "", 60, "")), path("dup.pdf"));
        assertTrue(out, out.startsWith("WARNING: the check box pdf form with id=\"a\" already exists on the page 1"));
    }

    @Test
    public void fontAndColourAttributesMakeTheDefaultAppearance() throws Exception
    {
        // Worked case a: weight 700 with italic picks bold italic Courier, and hwb(0,0%,0%) is
        // pure red, giving 1 0 0 rg.
        PdfForms.createPdf(template, xml("fonts.xml",
            el("text", "a", "", 10, "<text font-family=\"Courier\" font-size=\"15pt\" font-weight=\"700\" font-style=\"italic\" color=\"hwb(0,0%,0%)\"/>"),
            el("text", "b", "", 60, "<text font-family=\"Times New Roman\" font-size=\"large\" font-weight=\"550\" color=\"rgb(0,0,255)\"/>"),
            el("text", "c", "", 110, "<font-family val=\"Arial\"/><font-size/><font-weight val=\"bold\"/><text color=\"#00FF00\"/>"),
            el("text", "d", "", 160, "<text font-family=\"Unknown\" color=\"hsl(120,100%,50%)\"/>"),
            el("text", "e", "", 210, "<text color=\"#F00\"/>")), path("fonts.pdf"));
        try (PDDocument doc = PDDocument.load(new File(path("fonts.pdf")))) {
            Map<String, PDField> f = fields(doc);
            assertEquals("/CourierBoldItalic 15.0 Tf 1.0 0.0 0.0 rg", ((PDTextField) f.get("a")).getDefaultAppearance());
            // A weight of 550 is expected to leave Times regular, and rgb(0,0,255) gives 0 0 1 rg.
            assertEquals("/Times 13.5 Tf 0.0 0.0 1.0 rg", ((PDTextField) f.get("b")).getDefaultAppearance());
            // Here the family and weight come from separate child elements instead of attributes
            // on text.
            assertEquals("/HelvBold 7.0 Tf 0.0 1.0 0.0 rg", ((PDTextField) f.get("c")).getDefaultAppearance());
            // An unknown family falls back to Helv, while hsl(120,100%,50%) still gives pure
            // green.
            assertEquals("/Helv 12.0 Tf 0.0 1.0 0.0 rg", ((PDTextField) f.get("d")).getDefaultAppearance());
            assertEquals("/Helv 12.0 Tf 0.0 0.0 0.0 rg", ((PDTextField) f.get("e")).getDefaultAppearance());
        }
    }

    @Test
    public void failedCreateAndExportThrowAndGiveTheConsoleBack() throws Exception
    {
        // Kept to prove that each failing call leaves System.err exactly as it found it.
        PrintStream err = System.err;
        try {
            // The template does not exist, so createPdf is expected to throw IOException.
            PdfForms.createPdf(path("nosuch.pdf"), xml("one.xml", el("text", "a", "", 10, "")), path("x.pdf"));
            fail();
        } catch (IOException e) {
            assertSame(err, System.err);
        }
        try {
            // An XML file is passed where a PDF is expected, so the export is expected to fail
            // with IOException.
            PdfForms.exportFormData(path("one.xml"), path("one-data.xml"), "");
            fail();
        } catch (IOException e) {
            assertSame(err, System.err);
        }
    }

    @Test
    public void wrongArgumentsGiveTheUsage() throws Exception
    {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // A single argument is expected to print the usage and exit with code 1, so the call runs
        // in its own JVM rather than ending the test run.
        Process p = new ProcessBuilder(java, "-cp", cp, PdfForms.class.getName(), "only-one").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(out, out.startsWith("Usage: PdfForms"));
    }
}
