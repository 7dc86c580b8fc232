/*
 * Drives the tool's window content through its Swing components against one Psh150StandIn process
 * shared by all tests, finding widgets by type and text and asserting on what a user would see.
 * The controller, view and process live for the whole class, so every test that needs a link calls
 * connect(), which connects only when not already open. Tests that turn the output off turn it
 * back on before ending. Waits go through Psh150StandIn.await because reads and display updates
 * happen on other threads.
 */
package com.ixnorel.psh150.tool.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnorel.Psh150StandIn;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.view.PnlChart2;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlLogs;
import com.ixnorel.lib.modbus.view.PnlMbLed;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlVariables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool's window content, as Psh150Tool builds it, against the PSH150 stand-in.
 */
public class ViewPsh150ToolTest {

	private static final String PORT = new File("target/ttyViewTest").getAbsolutePath();
	private static Psh150StandIn sStandIn;
	private static ModbusCtrl sCtrl;
	private static ViewPsh150Tool sView;

	@BeforeClass
	public static void setUp() throws Exception {
		sStandIn = new Psh150StandIn(PORT);
		sCtrl = new ModbusCtrl();
		sView = new ViewPsh150Tool(sCtrl);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sCtrl.close();
		sStandIn.stop();
	}

	/**
	 * Searches depth-first, checking each child before its own children, and returns the first
	 * match; a null text matches any component of the type, otherwise only a label or button with
	 * exactly that text matches.
	 */
	private static <T> T find(Container parent, Class<T> type, String text) {
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child) && ((text == null) || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Component component) {
		return (component instanceof JLabel) ? ((JLabel) component).getText()
				: (component instanceof AbstractButton) ? ((AbstractButton) component).getText() : null;
	}

	/** The texts of the labels a user sees. */
	private static String texts(Container parent) {
		StringBuilder texts = new StringBuilder();
		for (Component child : parent.getComponents()) {
			// Hidden components and everything under them are skipped, so inactive messages do not
			// count; each visible label adds its text and a "|" in depth-first order, e.g. "Output
			// voltage:|23.75V|".
			if (child.isVisible()) {
				texts.append(child instanceof JLabel ? textOf(child) + "|" : "");
				texts.append(child instanceof Container ? texts((Container) child) : "");
			}
		}
		return texts.toString();
	}

	private static void connect(String port) {
		PnlDeviceAndConnection panel = find(sView, PnlDeviceAndConnection.class, null);
		// Types the port into the editable combo's editor as a user would, then clicks Connect; an
		// empty string exercises the panel's own check.
		find(panel, JComboBox.class, null).getEditor().setItem(port);
		find(panel, AbstractButton.class, "Connect").doClick();
	}

	private static void connect() throws Exception {
		if (!sCtrl.isOpen()) {
			connect(PORT);
			// Opening completes off the test thread, hence the wait.
			assertTrue(Psh150StandIn.await(() -> sCtrl.isOpen()));
		}
	}

	private static void setVariable(String name, String text) {
		TableModel model = find(sView, JTable.class, null).getModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			// Goes through the table model as an edited cell would; every row with that name gets
			// the text.
			if (model.getValueAt(row, 0).equals(name)) {
				model.setValueAt(text, row, 1);
			}
		}
	}

	private static double readOutputVoltage() throws Exception {
		// Reads straight through the controller, independent of what the panels show.
		ModbusField voltage = IxnorelTypes.Device.PSH150.getTableLoader().getFieldFromName("Output voltage");
		sCtrl.readFields(Collections.singletonList(voltage));
		return voltage.getUserValue();
	}

	private static long countThreads(String name) {
		// Counts live threads by name, to prove that Stop then Start leaves one worker once the
		// stopped one has exited.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
	}

	private static int ledColor(PnlMbLed led) {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		// Paints the icon off screen and samples (8,8), the centre of the 16-pixel oval, which
		// holds the fill colour rather than the outline.
		led.getIcon().paintIcon(led, image.getGraphics(), 0, 0);
		return image.getRGB(8, 8);
	}

	@Test
	public void testConnection() throws Exception {
		PnlDeviceAndConnection panel = find(sView, PnlDeviceAndConnection.class, null);
		PnlStatusBar statusBar = find(sView, PnlStatusBar.class, null);
		// Starts from a disconnected state, whatever earlier tests left.
		if (sCtrl.isOpen()) {
			find(panel, AbstractButton.class, "Disconnect").doClick();
		}
		assertTrue(Psh150StandIn.await(() -> texts(statusBar).startsWith("Not connected|")));
		connect("");
		assertTrue(texts(panel), texts(panel).contains("Type or choose a serial port."));
		connect(PORT + ".missing");
		assertTrue(Psh150StandIn.await(() -> texts(panel).contains("Could not open " + PORT + ".missing")));
		connect(PORT);
		assertTrue(Psh150StandIn.await(() -> texts(panel).contains("Connected to " + PORT)));
		assertTrue(Psh150StandIn.await(() -> texts(statusBar).startsWith("Connected to " + PORT)));
	}

	@Test
	public void testStatus() throws Exception {
		connect();
		JTabbedPane tabs = find(sView, JTabbedPane.class, null);
		assertEquals("Device and Connection", tabs.getTitleAt(0));
		assertEquals("Chart", tabs.getTitleAt(4));
		tabs.setSelectedIndex(1);
		PnlStatus status = find(sView, PnlStatus.class, null);
		// The LED's text has a trailing space, which find matches exactly.
		PnlMbLed dcOk = find(status, PnlMbLed.class, "DC OK ");
		AtomicBoolean setOffEventThread = new AtomicBoolean();
		// Watches every component beside the "Output voltage:" label for text changes;
		// compareAndSet from false keeps the first off-event-thread change recorded, because later
		// calls fail once it holds true.
		for (Component label : find(status, JLabel.class, "Output voltage:").getParent().getComponents()) {
			label.addPropertyChangeListener("text", e -> setOffEventThread.compareAndSet(false,
					!SwingUtilities.isEventDispatchThread()));
		}
		// With a 2500 mA load the process gives 2375, 2500, 593, 1200 and 375, shown as 23.75V,
		// 2500mA, 59.3W, 12.00V and 37.5°C.
		assertTrue(Psh150StandIn.await(() -> texts(status).matches(
				".*Output voltage:\\|2\\d\\.\\d\\dV\\|Output current:\\|\\d+mA\\|Output power:\\|\\d+\\.\\dW\\|"
				+ "Auxiliary voltage:\\|12.00V\\|Internal temperature:\\|\\d+\\.\\d°C\\|.*")));
		assertEquals(Color.GREEN.getRGB(), ledColor(dcOk));
		assertTrue(!texts(status).contains("disabled"));

		// Disabling the output makes the process zero voltage and current and clear DC OK, so the
		// values, the message and the LED must follow.
		setVariable("Output disabled", "1");
		assertTrue(Psh150StandIn.await(() -> texts(status).contains(
				"Output voltage:|0.00V|Output current:|0mA|Output power:|0W|")));
		assertTrue(!setOffEventThread.get());
		assertTrue(Psh150StandIn.await(() -> texts(status).contains("Output disabled.|")));
		assertEquals(Color.LIGHT_GRAY.getRGB(), ledColor(dcOk));
		setVariable("Output disabled", "0");
		// Turns the output back on and waits for it, so later tests find it running.
		assertTrue(Psh150StandIn.await(() -> readOutputVoltage() > 20));
	}

	@Test
	public void testVariables() throws Exception {
		connect();
		// A non-number must be refused with a message and nothing written, so half a second later
		// the output is still on.
		setVariable("Output disabled", "abc");
		assertTrue(texts(find(sView, PnlVariables.class, null)).contains("Refused, not a number: abc"));
		Thread.sleep(500);
		assertTrue(readOutputVoltage() > 20);
		setVariable("Output disabled", "1");
		assertTrue(Psh150StandIn.await(() -> readOutputVoltage() == 0));
		setVariable("Output disabled", "0");
		assertTrue(Psh150StandIn.await(() -> readOutputVoltage() > 20));
	}

	@Test
	public void testLogs() throws Exception {
		connect();
		PnlLogs logs = find(sView, PnlLogs.class, null);
		JTextField path = find(logs, JTextField.class, null);
		// An empty path must stop Start with a message before any file is opened.
		path.setText("");
		find(logs, AbstractButton.class, "Start").doClick();
		assertTrue(texts(logs).contains("Type the path of the log file first."));

		File file = new File("target/test.log");
		file.delete();
		path.setText(file.getPath());
		find(logs, AbstractButton.class, "Start").doClick();
		find(logs, AbstractButton.class, "Stop").doClick();
		find(logs, AbstractButton.class, "Start").doClick();
		// At one line a second, 2.5 s gives at least two data lines, and the first worker has had
		// time to end.
		Thread.sleep(2500);
		assertEquals(1, countThreads("Logs"));
		find(logs, AbstractButton.class, "Stop").doClick();
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.get(0).startsWith("Time;Output voltage (V);Output current (mA);"));
		assertTrue(lines.toString(), lines.size() >= 3);
		String[] values = lines.get(1).split(";");
		// A data line has 16 ";"-separated columns; column 1 is the output voltage, and column 4
		// must read the 12.00 that the process keeps for the auxiliary output.
		assertEquals(16, values.length);
		assertTrue(lines.get(1), Double.parseDouble(values[1]) > 20);
		assertEquals("12.00", values[4]);
	}

	@Test
	public void testChart() throws Exception {
		connect();
		PnlChart2 chart = find(sView, PnlChart2.class, null);
		find(chart, JComboBox.class, null).setSelectedItem("Output current");
		find(chart, AbstractButton.class, "Start").doClick();
		find(chart, AbstractButton.class, "Stop").doClick();
		// After Stop then Start the first worker exits within its 500 ms sleep, so after 1 s one
		// "Chart" thread remains.
		find(chart, AbstractButton.class, "Start").doClick();
		Thread.sleep(1000);
		assertEquals(1, countThreads("Chart"));
		XYDataset dataset = find(chart, ChartPanel.class, null).getChart().getXYPlot().getDataset();
		// At two points a second, three points take about 1.5 s.
		assertTrue(Psh150StandIn.await(() -> dataset.getItemCount(0) >= 3));
		find(chart, AbstractButton.class, "Stop").doClick();
		assertEquals("Output current (mA)", dataset.getSeriesKey(0));
		// The process moves the load current between 1500 and 3500 mA (2500 ± 1000), so every
		// point must lie in that band.
		for (int i = 0; i < dataset.getItemCount(0); i++) {
			assertTrue(dataset.getYValue(0, i) >= 1500 && dataset.getYValue(0, i) <= 3500);
		}
	}
}
