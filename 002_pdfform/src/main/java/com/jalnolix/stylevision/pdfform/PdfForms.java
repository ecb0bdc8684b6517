/*
 * Command-line entry point with two modes. It either creates a PDF with AcroForm fields from a
 * template and an XML form description, or exports the form data of a filled PDF as XML or FDF.
 * Both paths capture console output during the work and return it as a string, with any creation
 * warnings placed first, so main prints everything once.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PdfForms {
        
    public static void main(String[] args) throws Exception
	{
		// <template.pdf> <form.xml> <out.pdf> creates; <filled.pdf> <out> [-fdf|-xml] exports.
		if (args.length == 3 && !args[2].startsWith("-"))
			System.out.print(createPdf(args[0], args[1], args[2]));
		else if (args.length == 2 || args.length == 3)
			System.out.print(exportFormData(args[0], args[1], args.length == 3 ? args[2] : ""));
		else {
			System.err.println("Usage: PdfForms <template.pdf> <form.xml> <out.pdf> | PdfForms <filled.pdf> <out.xml|out.fdf> [-xml|-fdf]");
			System.exit(1);
		}
	}  
	
	public static String createPdf(String sTemplName, String sXmlName, String sOutName ) throws IOException, ParserConfigurationException, SAXException
	{
		// Capture console output.		
		OutputConsoleCapture outputCapture = new OutputConsoleCapture();
		// Detach is called on both the success and failure paths so the capture is released even
		// when creation throws; the exception is rethrown unchanged.
		outputCapture.Attach(true);
        PDFCreator creator = new PDFCreator();
        try {
            creator.CreatePDFWithAcroForms(sTemplName, sXmlName,  sOutName);
        } catch (Exception e) {
            outputCapture.Detach();
            throw e;
        }
		String cmdOutput = "";
		// Each warning reports an id that already exists on a page, and all warnings are listed
		// ahead of the captured console text.
		List<InvalidIdWarningData> warnings = creator.GetWarnings();
		if(warnings != null) {
			String lineSep = System.getProperty("line.separator");
			int warnNum = warnings.size();
			for(int i = 0; i < warnNum; i++) {
				InvalidIdWarningData invalidIdData = warnings.get(i);
				String warningMsg = "WARNING: the "+ invalidIdData.m_sPDFFormTypeName;
				warningMsg = warningMsg + " pdf form with id=\"" + invalidIdData.m_sId + "\"";
				warningMsg = warningMsg + " already exists on the page " + Integer.toString(invalidIdData.m_nPageIndex);
				cmdOutput += warningMsg + lineSep;
			}
		}

		cmdOutput += outputCapture.Detach(); 
		return cmdOutput;
	}

    public static String exportFormData(String sPdfPath, String sXmlPath, String exportFormat) throws Exception
    {
    	// Capture console output.		
    	OutputConsoleCapture outputCapture = new OutputConsoleCapture();
    	outputCapture.Attach(true);
        
    	try {
    		// Only the exact flag "-fdf" selects FDF. "-xml", an empty string or any other value
    		// exports XML.
    		if(!exportFormat.isEmpty() && exportFormat.equals("-fdf"))
    		{
        		ExportFDF exportFDf = new ExportFDF();
        		exportFDf.Export(sPdfPath,sXmlPath);
    		}
    		else
    		{
        		PDFDataExtractor pdfDataExtractor = new PDFDataExtractor();
        		pdfDataExtractor.ExtractPdfFormData(sPdfPath, sXmlPath);    	    	
    		}
    	} catch (Exception e) {
    		outputCapture.Detach();
    		throw e;
    	}
        
		String cmdOutput = outputCapture.Detach(); 
		return cmdOutput;    	
    }    
}
