/*
 * Drives a running TDTools window the way a user would, through its buttons and the dialogs they
 * open, and then checks the files the tool writes. The start hook launches the program once and
 * keeps its visible frame in a static field that every test shares. Each test clicks a button,
 * then answers the dialogs in the order the tool opens them (a text field, a file chooser, message
 * boxes). It ends with idle, so the event thread has finished before outputs are read. Most
 * outputs land in the working directory; the direct conversion result lands beside its input in
 * the temporary folder.
 */
package com.td;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Uses the window as its user does: its buttons, then the dialogs they open. Runs under Xvfb. */
public class TDToolsTest {

	/**
	 * Set once by start and read by press in every test.
	 */
	private static TDTools tool;

	/**
	 * Gives each test a fresh directory for its input files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		TDTools.main(new String[0]);
		// Keeps the last visible TDTools frame among all frames of this VM.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TDTools && f.isVisible())
				tool = (TDTools) f;
		}
		assertNotNull(tool);
	}

	@Test
	public void importWritesXmlAndXcomPerLanguage() throws Exception {
		File xlsx = tmp.newFile("lang.xlsx");
		try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = book.createSheet("s");
			row(sheet, 0, "id", "us", "DE", "src");
			row(sheet, 1, "hello", "Hello", "Hallo", "s1");
			// The us cell is skipped by row and then set as the number 3, so the tool must turn a
			// numeric cell into the text "3".
			Row count = row(sheet, 2, "count", null, "drei", "s2");
			count.createCell(1).setCellValue(3);
			row(sheet, 3, "bye", "Bye", null, "s3");
			book.write(out);
		}
		// Removes outputs of earlier runs from the working directory, so the existence checks
		// cannot pass on stale files.
		for (String name : new String[] { "us_o.xml", "us.xcom", "de_o.xml", "de.xcom", "fr_o.xml", "fr.xcom" })
			new File("commonLang_config_" + name).delete();

		// For import the tool asks for languages first, then the file, then shows two messages.
		press("导入多语言Excel");
		enterText("us,de,fr");
		choose(xlsx);
		// The bye row has no DE value, and fr has no column in the sheet.
		assertTrue(message(pressOnly()).contains("3行翻译为空"));
		assertTrue(message(pressOnly()).contains("语言输入错误"));
		idle();

		// bye is absent for de because its DE cell was never created.
		checkXml("us", "hello", "Hello", "count", "3", "bye", "Bye");
		checkXml("de", "hello", "Hallo", "count", "drei");
		assertFalse(new File("commonLang_config_fr_o.xml").exists());
		assertFalse(new File("commonLang_config_fr.xcom").exists());
	}

	@Test
	public void directConversionDeflatesTheChosenXmlBesideIt() throws Exception {
		File xml = langXml("commonLang_config_us.xml", "us", "a", "A", "sa");

		// Here the order is reversed: the file chooser comes first, then the language text.
		press("直接转换");
		choose(xml);
		enterText("jp");
		idle();

		// The .xcom is named from the entered language, sits in the chosen XML's directory, and
		// must inflate to the XML's exact bytes.
		assertArrayEquals(Files.readAllBytes(xml.toPath()),
				inflate(new File(tmp.getRoot(), "commonLang_config_jp.xcom")));
	}

	@Test
	public void exportWritesOneRowPerIdWithSrcAndMostUntranslatedFirst() throws Exception {
		// toTranslate marks an untranslated value; c has no de entry at all.
		File us = langXml("commonLang_config_us.xml", "us",
				"a", "toTranslate", "sa", "b", "B", "sb", "c", "toTranslate", "sc");
		File de = langXml("commonLang_config_de.xml", "de", "a", "toTranslate", "sa", "b", "Bde", "sb");
		new File("commonLang_config.xls").delete();

		press("导出多语言Excel");
		choose(us, de);
		idle();

		// a is untranslated in both languages, c in us with de absent, and b is fully translated,
		// which gives the expected row order.
		try (Workbook book = new HSSFWorkbook(new FileInputStream("commonLang_config.xls"))) {
			Sheet sheet = book.getSheet("commonLang");
			assertEquals("[id, us, de, src]", cells(sheet.getRow(0)).toString());
			// getLastRowNum is zero-based, so 3 means the header plus three id rows.
			assertEquals(3, sheet.getLastRowNum());
			assertEquals("[a, toTranslate, toTranslate, sa]", cells(sheet.getRow(1)).toString());
			assertEquals("[c, toTranslate, null, sc]", cells(sheet.getRow(2)).toString());
			assertEquals("[b, B, Bde, sb]", cells(sheet.getRow(3)).toString());
			assertTrue(red(sheet.getRow(1).getCell(2)));
			assertTrue(red(sheet.getRow(2).getCell(1)));
			assertFalse(red(sheet.getRow(3).getCell(1)));
		}
	}

	/**
	 * A null value leaves its cell uncreated, so the caller can fill it with another type or leave
	 * it blank.
	 */
	private static Row row(Sheet sheet, int index, String... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				row.createCell(i).setCellValue(values[i]);
		}
		return row;
	}

	/** A commonLang XML with one translation element per (id, value, src) triple. */
	private File langXml(String name, String lang, String... items) throws IOException {
		// Values are inserted without escaping, so they must hold no quotes, ampersands or angle
		// brackets.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items lang=\"" + lang + "\">\n");
		// items is read in (id, value, src) triples; a length that is not a multiple of three
		// overruns the array.
		for (int i = 0; i < items.length; i += 3)
			xml.append("  <translation id=\"" + items[i] + "\" value=\"" + items[i + 1] + "\" src=\"" + items[i + 2] + "\"/>\n");
		File f = tmp.newFile(name);
		Files.write(f.toPath(), xml.append("</items>\n").toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * idValues alternates id and value in document order; the count check rejects extra elements.
	 */
	private static void checkXml(String lang, String... idValues) throws Exception {
		File xml = new File("commonLang_config_" + lang + "_o.xml");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		assertEquals("items", root.getTagName());
		assertEquals(lang, root.getAttribute("lang"));
		NodeList list = root.getElementsByTagName("translation");
		assertEquals(idValues.length / 2, list.getLength());
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			assertEquals(idValues[2 * i], e.getAttribute("id"));
			assertEquals(idValues[2 * i + 1], e.getAttribute("value"));
		}
		assertArrayEquals(Files.readAllBytes(xml.toPath()), inflate(new File("commonLang_config_" + lang + ".xcom")));
	}

	private static byte[] inflate(File f) throws IOException {
		// InflaterInputStream with its default Inflater expects zlib-wrapped deflate data. read
		// returns -1 at the end, which ends the loop.
		try (InputStream in = new InflaterInputStream(new FileInputStream(f))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/**
	 * Reads the first four columns; absent or blank cells become null, and any other cell must
	 * hold a string or getStringCellValue throws.
	 */
	private static List<String> cells(Row row) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Cell cell = row.getCell(i);
			values.add(cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK ? null : cell.getStringCellValue());
		}
		return values;
	}

	/**
	 * Red means a solid fill whose foreground is the indexed red colour.
	 */
	private static boolean red(Cell cell) {
		CellStyle style = cell.getCellStyle();
		return style.getFillPattern() == CellStyle.SOLID_FOREGROUND
				&& style.getFillForegroundColor() == IndexedColors.RED.getIndex();
	}

	private static void press(String label) {
		JButton button = find(tool, JButton.class, label);
		// invokeLater returns at once, so the modal dialog the click opens does not block the test
		// thread. An unknown label fails here with a NullPointerException, because the method
		// reference is bound immediately.
		SwingUtilities.invokeLater(button::doClick);
	}

	private static void choose(File... files) throws Exception {
		// approveSelection closes the chooser and lets the tool go on, so the next dialog is
		// awaited by the next step.
		JFileChooser chooser = find(awaitDialog(), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
	}

	private static void enterText(String text) throws Exception {
		JTextField field = find(awaitDialog(), JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
		pressOnly();
	}

	/** Presses the first button of the next option pane (its OK or Yes) and returns that dialog. */
	private static JDialog pressOnly() throws Exception {
		JDialog dialog = awaitDialog();
		JButton button = find(find(dialog, JOptionPane.class, null), JButton.class, null);
		SwingUtilities.invokeAndWait(button::doClick);
		return dialog;
	}

	private static String message(JDialog dialog) {
		// The first label in the dialog, which for a plain string message is the message text.
		return find(dialog, JLabel.class, null).getText();
	}

	/** Waits until the event thread has finished what the last answer let it go on with. */
	private static void idle() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		// A dialog still showing means the tool asked something the test did not answer.
		assertNull(visibleDialog());
	}

	private static JDialog awaitDialog() throws InterruptedException {
		// Polls every 50 ms, 200 times, so about ten seconds before failing.
		for (int i = 0; i < 200; i++) {
			JDialog dialog = visibleDialog();
			if (dialog != null)
				return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog opened");
	}

	private static JDialog visibleDialog() {
		// Hidden or disposed dialogs are not showing, so an answered dialog is skipped.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		}
		return null;
	}

	/** The first component of that type, and with that text when a text is given, depth first. */
	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			// The cast to JButton runs only when text is given, so a text may be passed only with
			// JButton or a subclass as type.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
				return type.cast(c);
			// Descends into every container, so matches nested at any depth are found in
			// depth-first order.
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
