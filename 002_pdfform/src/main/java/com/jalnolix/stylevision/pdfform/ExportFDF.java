package com.jalnolix.stylevision.pdfform;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class ExportFDF
{
	/**
	 * Export the form data of a PDF to FDF.
	 * @param inputPath path to the PDF file
	 * @param outputPath file path to FDF file
	 * @return boolean always true
	 * @throws Exception
	 */
	public boolean Export(String inputPath, String outputPath) throws Exception{
		PDDocument file = null;
		FDFDocument fdf = null;
		try
		{
			file = PDDocument.load(new File(inputPath));
			PDAcroForm form = file.getDocumentCatalog().getAcroForm();
			// Throws for PDFs without an AcroForm. The finally block still closes the loaded
			// document.
			if (form == null)
			{
				throw new Exception("Error: This PDF does not contain a form.");
			}
			fdf = form.exportFDF();
			fdf.save(outputPath);
		}
		finally
		{
			// Both documents are closed whether saving succeeded or threw.
			if (file != null)
			{
				file.close();
			}
			if (fdf != null)
			{
				fdf.close();
			}
		}
		return true;
	}

}
