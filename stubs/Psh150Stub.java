/*
 * STAND-IN for a PSH150 power supply (a device), to run the PSH150 tool without one.
 * It makes the serial port that the tool opens with Debian's socat (a pty pair: the tool opens PORT,
 * this answers on PORT.stub) and answers Modbus RTU as slave 1 through j2mod's slave, with the
 * registers of the tool's table computed as the supply runs: output about 24 V, a load current that
 * moves, the power from the two, auxiliary 12 V, a temperature. Setting "Output disabled" or
 * "Auxiliary output disabled" brings that output to 0 V and the flags follow. Stopping it removes the port.
 *
 * java -cp target/psh150-tool.jar stubs/Psh150Stub.java [PORT, default /tmp/ttyPSH150]
 */
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.File;

public class Psh150Stub {

	public static void main(String[] args) throws Exception {
		String port = (args.length > 0) ? args[0] : "/tmp/ttyPSH150";
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + port + ".stub").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!new File(port).exists() || !new File(port + ".stub").exists()) {
			Thread.sleep(50);
		}

		SimpleProcessImage image = new SimpleProcessImage(1);
		for (int i = 0; i < 7; i++) {
			image.addRegister(new SimpleRegister(0));
		}
		SerialParameters params = new SerialParameters();
		params.setPortName(port + ".stub");
		params.setBaudRate(115200);
		ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(params);
		slave.addProcessImage(1, image);
		slave.open();
		System.out.println("PSH150 stand-in answering on " + port);

		for (long tick = 0; ; tick++) {
			int settings = image.getRegister(6).getValue();
			boolean isOutputOn = (settings & 1) == 0;
			boolean isAuxOn = (settings & 2) == 0;
			int currentMa = isOutputOn ? 2500 + (int) (1000 * Math.sin(tick / 20.0)) : 0;
			int voltage = isOutputOn ? 2400 - currentMa / 100 : 0;        // 10 mV
			image.getRegister(0).setValue(voltage);
			image.getRegister(1).setValue(currentMa);
			image.getRegister(2).setValue(voltage * currentMa / 10000);  // 0.1 W
			image.getRegister(3).setValue(isAuxOn ? 1200 : 0);           // 10 mV
			image.getRegister(4).setValue(350 + currentMa / 100);        // 0.1 °C
			image.getRegister(5).setValue(isOutputOn ? 1 : 0);           // DC OK
			Thread.sleep(100);
		}
	}
}
