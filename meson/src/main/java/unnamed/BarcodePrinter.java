package unnamed;

import java.io.ByteArrayOutputStream;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
Drives an ESC/POS receipt printer: each call sends its command at once, as a raw print job, to
the javax.print service of the printer's name.
*/

public class BarcodePrinter
{
	/** barcode systems: the m of GS k in its second form **/
	public static final int UPC_A = 65, UPC_E = 66, JAN13 = 67, JAN8 = 68, CODE39 = 69, ITF = 70,
		CODABAR = 71, CODE93 = 72, CODE128 = 73;

	private static final int ESC = 0x1b, GS = 0x1d;

	private PrintService service;

	/** throws a PrintException when no printer has that name **/
	public BarcodePrinter(String printerName) throws PrintException
	{
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for (int i = 0; i < services.length && service == null; i++)
		{
			if (services[i].getName().equals(printerName)) service = services[i];
		}
		if (service == null) throw new PrintException("No printer named " + printerName);
	}

	private void send(byte[] command) throws PrintException
	{
		service.createPrintJob().print(new SimpleDoc(command, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
	}

	/** ESC ! n: the print mode (font, emphasis, double height and width bits) **/
	public void setMode(int mode) throws PrintException
	{
		send(new byte[] {ESC, '!', (byte)mode});
	}

	/** GS v 0: the picture as a raster bit image, dark pixels printed; nothing for no pixels **/
	public void setImage(int[] argb, int width, int height) throws PrintException
	{
		if (argb == null) return;
		int rowBytes = (width + 7) / 8;
		byte[] command = new byte[8 + rowBytes * height];
		byte[] head = {GS, 'v', '0', 0, (byte)rowBytes, (byte)(rowBytes >> 8), (byte)height, (byte)(height >> 8)};
		System.arraycopy(head, 0, command, 0, 8);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int p = argb[y * width + x];
				int luminance = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
				if ((p >>> 24) >= 128 && luminance < 128) command[8 + y * rowBytes + x / 8] |= 0x80 >> (x % 8);
			}
		}
		send(command);
	}

	/** GS H n: the barcode's number 0 not printed, 1 above, 2 below, 3 both **/
	public void setNumberPlacement(int placement) throws PrintException
	{
		send(new byte[] {GS, 'H', (byte)placement});
	}

	/** GS k m n data: the barcode; CODE128 data starts in code set B unless it names its own **/
	public void setBarcode(int type, String value) throws PrintException
	{
		if (type == CODE128 && !value.startsWith("{")) value = "{B" + value;
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write(GS);
		command.write('k');
		command.write(type);
		command.write(value.length());
		byte[] data = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		command.write(data, 0, data.length);
		send(command.toByteArray());
	}

	/** ESC B n t: the buzzer, once for 2 x 50 ms **/
	public void sound() throws PrintException
	{
		send(new byte[] {ESC, 'B', 1, 2});
	}

	/** GS V 65/66 0: feeds to the cutter and cuts fully or partly **/
	public void setCutMode(boolean full) throws PrintException
	{
		send(new byte[] {GS, 'V', (byte)(full ? 65 : 66), 0});
	}
}
