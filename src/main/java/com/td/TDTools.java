/*
 * A Swing window converts translation data between XML files, an .xls spreadsheet and
 * deflate-compressed .xcom files. Export parses the chosen XML files, each giving one language
 * from its root "lang" attribute, merges their translation elements by id into one spreadsheet row
 * per id, and writes commonLang_config.xls. Import reads the first sheet of a chosen spreadsheet
 * and, for each requested language, builds an "items" XML document and writes it both as plain XML
 * and as a compressed .xcom file. Direct conversion compresses one chosen XML unchanged. The
 * parser is built in the constructor; the file choosers and the XML transformer are created on
 * first use and then reused.
 */
package com.td;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TDTools extends JFrame {

	/**
	 * Shared by export and direct conversion; created by initXMLChooser on first use, with
	 * multi-selection on.
	 */
	private JFileChooser xmlChooser=null;
	/**
	 * Used to parse files on export and to create new documents on import; it stays null if the
	 * parser factory rejects a feature.
	 */
	private DocumentBuilder builder=null;
	private JFileChooser excelChooser=null;
	/**
	 * Shared by export and import, which set it from 0 to 100 as rows are written or read.
	 */
	private JProgressBar progressBar=null;
	/**
	 * Built by initTransformer on the first import, then reused for every later language and file.
	 */
	private Transformer tr=null;
	
	public static void main(String[] args) {
		TDTools tool=new TDTools();
		tool.setVisible(true);
	}
	public TDTools() throws HeadlessException {
		JPanel panel=new JPanel();
		final JButton exportBtn=new JButton("导出多语言Excel");
		panel.add(exportBtn);
		exportBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportHandler(e);
			}
		});
		final JButton importBtn=new JButton("导入多语言Excel");
		panel.add(importBtn);
		importBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportHandler(e);
			}
		});
		progressBar=new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		panel.add(progressBar);
		
		this.add(panel);
		
		final JButton directBtn=new JButton("直接转换");
		panel.add(directBtn);
		directBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				directToXCOM();
				
			}
		});
		
		this.setSize(400, 300);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the parsed files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder=factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			// A configuration failure is only printed, so the window still opens.
			e1.printStackTrace();
		}
	}
	
	private void directToXCOM(){
		if(xmlChooser==null){
			initXMLChooser();
		}
		
		int result=xmlChooser.showOpenDialog(this);
		if(result==JFileChooser.APPROVE_OPTION){
			File f=xmlChooser.getSelectedFile();
			System.out.print(f.getName());
			try {
				doDirect2XCOM(f);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
		}else{
			return;
		}
	}
	private void doDirect2XCOM(File f) throws ParserConfigurationException{
		// Cancel returns null and nothing is written; an empty entry still proceeds and yields the
		// name commonLang_config_.xcom.
		String lang = JOptionPane.showInputDialog(this, "输入语言小写缩写");
		if(lang==null)
			return;
		
		//xml to xcom
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
			try {
				// The chosen XML is compressed as-is into commonLang_config_<lang>.xcom beside it.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				DeflaterOutputStream dos = new DeflaterOutputStream(
						new FileOutputStream(f.getParent()+File.separator+"commonLang_config_"+lang+".xcom"));
				dos.write(buffer);
				dos.finish();
				dos.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "转换失败："+e.getMessage());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	private JFileChooser newFileChooser(String title){
		JFileChooser c=new JFileChooser();
		c.setDialogTitle(title);
		return c;
	}
	private void initXMLChooser(){
		xmlChooser=newFileChooser("选择多语言XML文件");
		xmlChooser.setMultiSelectionEnabled(true);
		xmlChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*.xml";
			}
			@Override
			public boolean accept(File f) {
				String fileName=f.getName();
				// Only names ending in .xml that also contain commonLang are shown.
				if(fileName.endsWith(".xml")&&fileName.contains("commonLang")){
					return true;
				}
				else
				return false;
			}
		});
	}
	private void initExcelChooser(){
		excelChooser=newFileChooser("选择多语言Excel文件");
		excelChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*.xlsx,*.xls";
			}
			@Override
			public boolean accept(File f) {
				String fileName=f.getName();
				// Both the .xls and .xlsx endings are accepted, since import opens either through
				// WorkbookFactory.
				if(fileName.endsWith(".xls")||fileName.endsWith(".xlsx")){
					return true;
				}
				else
				return false;
			}
		});
	}
	
	private void onExportHandler(ActionEvent e){
		if(xmlChooser==null){
			initXMLChooser();
		}
		
		int result=xmlChooser.showOpenDialog(this);
		if(result==JFileChooser.APPROVE_OPTION){
			File[] f=xmlChooser.getSelectedFiles();
			System.out.print(f.length);
			try {
				doExport(f);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
		}else{
			return;
		}
	}
	
	private void doExport(File[] xmlFile) throws ParserConfigurationException{

		String lang=null;
		// Maps each translation id to a map of language code to value, plus the extra keys "src"
		// and "id" for that entry.
		HashMap<String, HashMap<String, String>> langDic=new HashMap<>();
		try {
			
			Workbook book=new HSSFWorkbook();
			Sheet sheet=book.createSheet("commonLang");
			Row row=sheet.createRow(0);
			int langi=0;
			// Column 0 holds the id; each language then gets its own column in the order its file
			// was chosen.
			sheet.setColumnWidth(langi, 100*256 );// width unit is 1/256 of a character
			row.createCell(langi).setCellValue("id");
			langi++;
			ArrayList<String> langArrList=new ArrayList<>();
			
			int fi=0,flen=xmlFile.length;
			Document doc;
			NodeList list=null;
			int i=0,len=0;
			for(fi=0;fi<flen;fi++){
				doc=builder.parse(xmlFile[fi]);
				// DOM getAttribute returns an empty string for a missing attribute, so a file
				// without "lang" is treated as "us".
				lang=doc.getDocumentElement().getAttribute("lang");
				if(lang.isEmpty())
					lang="us";
				// This list fixes the column order for the header and for every data row below.
				langArrList.add(lang);
				sheet.setColumnWidth(langi, 100*256);
				row.createCell(langi).setCellValue(lang);
				langi++;
				list=doc.getElementsByTagName("translation");
				len=list.getLength();
				for(i=0;i<len;i++){
					Element element=(Element)list.item(i);
					String id=element.getAttribute("id");
					// The same id in several files merges into one map; "src" ends up holding the
					// value from the last file that has the id.
					if(!langDic.containsKey(id)){
						langDic.put(id, new HashMap<String, String>());
					}
					HashMap<String, String> itemHm=langDic.get(id);
					itemHm.put(lang, element.getAttribute("value"));
					itemHm.put("src", element.getAttribute("src"));
					itemHm.put("id", id);
				}
			}
			// The src header lands at column flen+1; with two files the columns are id, lang1,
			// lang2, src.
			sheet.setColumnWidth(langi, 100*256);
			row.createCell(langi).setCellValue("src");
			Collection<HashMap<String, String>> collection=langDic.values();
			ArrayList<HashMap<String, String>> langList=new ArrayList<>();
			Iterator<HashMap<String, String>> iterator=collection.iterator();
			while(iterator.hasNext()){
				HashMap<String, String> itemHm=iterator.next();
				langList.add(itemHm);
			}
			// entries with more untranslated values come first
			Collections.sort(langList, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> o1,
						HashMap<String, String> o2) {
					int co1=0,co2=0;
					for(int i=0;i<langArrList.size();i++){
						String key=langArrList.get(i);
						// A language named "src" is skipped, so the shared src value is never
						// counted as untranslated.
						if(!key.equals("src")&&
								o1.containsKey(key)&&
								o1.get(key).equals("toTranslate")){
							co1++;
						}
						if(!key.equals("src")&&
								o2.containsKey(key)&&
								o2.get(key).equals("toTranslate")){
							co2++;
						}
					}
					return co2-co1;
				}
			});
			// Data rows start at 1, just under the header row.
			int rowi=1;
			len=langList.size();
			CellStyle redStyle=book.createCellStyle();
			redStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			redStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
			
			for(i=0;i<len;i++){
				HashMap<String, String> langItem=langList.get(i);
				// rowi runs 1..len, so the bar reaches 100 with the last row; it is painted at once
				// because this runs on the event thread.
				progressBar.setValue(rowi*100/len);
				progressBar.paintImmediately(progressBar.getVisibleRect());
				row=sheet.createRow(rowi);
				int j=0,jlen=langArrList.size();
				row.createCell(0).setCellValue(langItem.get("id"));
				// The src column sits at index jlen+1, after the id column and one column per
				// language, matching where the header loop placed "src".
				row.createCell(jlen+1).setCellValue(langItem.get("src"));
				
				for(j=0;j<jlen;j++){
					// Null when the id did not appear in that language's file; only the exact text
					// "toTranslate" is painted red.
					String cellValue=langItem.get(langArrList.get(j));
					row.createCell(j+1).setCellValue(cellValue);
					if(cellValue!=null&&cellValue.equals("toTranslate")){
						Cell cell=row.getCell(j+1);
						cell.setCellStyle(redStyle);
					}
				}
				rowi++;
			
			}
			
			// Written to the working directory, not beside the chosen XML, always in the .xls
			// format of HSSFWorkbook.
			FileOutputStream fileOut = new FileOutputStream("commonLang_config.xls");  
            
            book.write(fileOut);  
            fileOut.close(); 
		} catch (SAXException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "导出失败："+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "导出失败："+e.getMessage());
		}
	}
	private void onImportHandler(ActionEvent e){
		if(excelChooser==null){
			initExcelChooser();
		}
		// The language prompt comes before the file chooser; cancelling either one stops the
		// import.
		String lang=JOptionPane.showInputDialog(this, "输入语言小写缩写，逗号（','）分隔");
		int result=excelChooser.showOpenDialog(this);
		if(result==JFileChooser.APPROVE_OPTION&&lang!=null){
			File f=excelChooser.getSelectedFile();
			// Split on commas with no trimming, so "en, fr" yields " fr", which must match a
			// header exactly, apart from letter case.
			String[]langs=lang.split(",");
			int i=0;
			for(i=0;i<langs.length;i++){
				// Each language reopens the workbook and writes its own pair of output files.
				doImport(f,langs[i]);
			}
			
		}else{
			return;
		}
	}
	
	private void doImport(File excelFile,String lang){
		// Opened read-only: closing a workbook opened for writing saves it back over the chosen file.
		try (Workbook book = WorkbookFactory.create(excelFile, null, true)) {
			Sheet sheet=book.getSheetAt(0);
			Row row=sheet.getRow(0);
			int idi=0,langi=-1;
			// getLastCellNum is one past the last cell index, so the loop covers every header
			// cell.
			int len=row.getLastCellNum(),i=0;
			for(i=0;i<len;i++){
				String label=row.getCell(i).getRichStringCellValue().getString();
				// If no header says "id", idi stays 0 and the first column is taken as the id
				// column.
				if(label.equalsIgnoreCase("id"))
					idi=i;
				else if(label.equalsIgnoreCase(lang))
					langi=i;
			}
			// No header matched the language, so nothing is written for it.
			if(langi==-1){
				JOptionPane.showMessageDialog(this, "语言输入错误！！！！");
				return;
			}
			// getLastRowNum is the index of the last row, so the loop below runs up to and
			// including it.
			len=sheet.getLastRowNum();

			Document doc=builder.newDocument();
			Element rootElement=doc.createElement("items");
			// The root carries the same "lang" attribute that export reads back.
			rootElement.setAttribute("lang", lang);
			doc.appendChild(rootElement);
			
			for(i=1;i<=len;i++){
				// Rows run 1..len inclusive, so the bar reaches 100 with the last row.
				progressBar.setValue(i*100/len);
				progressBar.paintImmediately(progressBar.getVisibleRect());
				row=sheet.getRow(i);
				if(row==null){
					System.out.println(i+" is null!");
					continue;
				}
				Cell cell=row.getCell(idi);
				// Only rows whose id cell holds text become translation entries; other rows are
				// skipped without a message.
				if(cell!=null&&cell.getCellType()==Cell.CELL_TYPE_STRING){
					Element element=doc.createElement("translation");
					element.setAttribute("id", cell.getStringCellValue());
					cell=row.getCell(langi);
					if(cell==null){
						// The dialog's answer is ignored; the row is skipped either way.
						JOptionPane.showConfirmDialog(this, i+"行翻译为空，请检查！", "警告", JOptionPane.YES_NO_OPTION);
						continue;
					}
					String svalue="";
					switch(cell.getCellType()){
					case Cell.CELL_TYPE_NUMERIC:
						// Numbers are cut to int, so 3.0 becomes "3" and 2.5 becomes "2".
						svalue=String.valueOf((int)cell.getNumericCellValue());
						break;
					case Cell.CELL_TYPE_STRING:
						svalue=cell.getStringCellValue();
						break;
						// Any other cell type, such as blank or boolean, gives an empty value.
						default:break;
					}
					element.setAttribute("value", svalue);
					rootElement.appendChild(element);
				}
			}
			if(tr==null)
				initTransformer();
			try {
				// The plain XML goes to the working directory as commonLang_config_<lang>_o.xml,
				// and the compressed copy sits next to it.
				File xmlFile=new File("commonLang_config_"+lang+"_o.xml");
				tr.transform(new DOMSource(doc), new StreamResult(xmlFile));
				
				//xml to xcom
				FileInputStream fis = new FileInputStream(xmlFile);
				// The file just written is read back whole and deflated, the same steps
				// doDirect2XCOM uses.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				DeflaterOutputStream dos = new DeflaterOutputStream(
						new FileOutputStream("commonLang_config_" + lang + ".xcom"));
				dos.write(buffer);
				dos.finish();
				dos.close();
				fis.close();
				
			} catch (TransformerException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "导入失败："+e.getMessage());
			} 
			
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "导入失败："+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "导入失败："+e.getMessage());
		}
	}
	
	/**
	 * Output is UTF-8, indented by two spaces, with standalone="no" in the declaration; a failure
	 * is only printed and leaves tr null.
	 */
	private void initTransformer(){
		try {
			tr=TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");  
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");  
            tr.setOutputProperty(OutputKeys.STANDALONE, "no");  
            tr.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2");  
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
			
	}
}
