package com.brivorio.meson.barcode;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.BarcodePrinter;

/**
Connects the Meson object model in the Blackboard with the BarcodePrinter
library by creating an instance of the latter and mapping Blackboard
State values into the appropriate data structure.
@see BarcodePrinter
*/

public final class BarcodeGluon implements Gluon
{

	/**
	 * Set in init; printBarcode reads all of its settings through it.
	 */
	public Blackboard blackboard;

	// Initialization of Meson Gluon

	public void init (Blackboard blackboard) throws MesonException
	{
		this.blackboard = blackboard;

		blackboard.registerFunctionHandlers
			(new String[]
			 { "Barcode.print" },
			 this);

		try {
			// A failed load surfaces as a MesonException without the IOException detail.
			blackboard.load
				("Barcode Gluon",
				 getClass().getResourceAsStream
				 ("barcode.txt"));
		} catch (IOException ioe) {
			throw new MesonException("Unable to load barcode.txt");
		}
	}

	public void reinit (Blackboard blackboard) { }
	public void restoring (Blackboard blackboard) { }
	public void destroy (Blackboard blackboard) { }

	/**
	 * Keys are the underscore-prefixed symbols that scripts pass as barcodeEncoding.
	 */
	static public Hashtable barcodeEncodings = new Hashtable();
	static {
		barcodeEncodings.put("_UPC_A",new Integer(BarcodePrinter.UPC_A));
		barcodeEncodings.put("_UPC_E",new Integer(BarcodePrinter.UPC_E));
		barcodeEncodings.put("_JAN13",new Integer(BarcodePrinter.JAN13));
		barcodeEncodings.put("_JAN8",new Integer(BarcodePrinter.JAN8));
		barcodeEncodings.put("_CODE39",new Integer(BarcodePrinter.CODE39));
		barcodeEncodings.put("_ITF",new Integer(BarcodePrinter.ITF));
		barcodeEncodings.put("_CODABAR",new Integer(BarcodePrinter.CODABAR));
		barcodeEncodings.put("_CODE93",new Integer(BarcodePrinter.CODE93));
		barcodeEncodings.put("_CODE128",new Integer(BarcodePrinter.CODE128));
	}

	static public Hashtable numberPlacements = new Hashtable();
	static {
		numberPlacements.put("_NONE",new Integer(0));
		numberPlacements.put("_ABOVE",new Integer(1));
		numberPlacements.put("_BELOW",new Integer(2));
		numberPlacements.put("_ABOVE_BELOW",new Integer(3));
	}

	/**
	 * An unrecognised key falls back to UPC_A rather than failing.
	 */
	public static int encodingType (Object e) {
		Integer ei = (Integer) barcodeEncodings.get(e);
		if (ei == null) { return(BarcodePrinter.UPC_A); }
		else { return(ei.intValue()); }
	}

	/**
	 * An unrecognised key falls back to 0, the value mapped from _NONE.
	 */
	public static int placementType (Object p) {
		Integer pi = (Integer) numberPlacements.get(p);
		if (pi == null) { return(0); }
		else { return(pi.intValue()); }
	}

	/**
	 * prefix names the image state; every setting is read as prefix plus a suffix. Any exception
	 * prints a stack trace and returns "false", so callers only ever see "true" or "false".
	 */
	private final String printBarcode (String prefix) {
		try {
			BarcodePrinter bc = new BarcodePrinter
				((String) blackboard.getGlobal
				 (prefix + ".printerName", String.class));
			bc.setMode(1);
			MesonRaster raster = (MesonRaster) blackboard.getGlobal
				(prefix + ".javaRaster", MesonRaster.class);
			Dimension dim = new Dimension();
			raster.getSize(dim);
			// The printer receives the raster's output buffer along with its current size.
			bc.setImage(raster.getOutputBuffer(), dim.width, dim.height);
			bc.setNumberPlacement
				(placementType(blackboard.getGlobal
				 (prefix + ".barcodeNumberPlacement", String.class)));
			bc.setBarcode
				(encodingType(blackboard.getGlobal
				 (prefix + ".barcodeEncoding", String.class)),
				 (String) blackboard.getGlobal
				 (prefix + ".barcodeValue", String.class));

			if (blackboard.getGlobal
				(prefix + ".soundBuzzer", String.class)
				== "true") { bc.sound(); }
			bc.setCutMode
				(blackboard.getGlobal
				 (prefix + ".cutMode", String.class)
				 == "_FULL");

		} catch (Exception e) {
			e.printStackTrace();
			return("false");
		}

		return("true");
	}


	/**
	Perform function:
	<ul>
	<li><code>Barcode.print</code>:
		<p>Take the image state specified by
			<code>&lt;<i>image</i>&gt;.<i>javaRaster</i></code>
			and send the image, along with cut mode, sound, and
			barcode information to a barcode printer.
		<p><i>image</i>.printerName: The name of the printer to be connected
			to.</p>
		<p>cutMode: Cut mode. A full cut is made for "_FULL".</p>
		<p>soundBuzzer: May be either "true" or "false"</p>
		<p>barcodeEncoding:
			May be one of "_UPC_A", "_UPC_E", "_JAN13", "_JAN8",
			"_CODE39", "_ITF", "_CODABAR", "_CODE93", or
			"_CODE128".</p>
		<p>barcodeNumberPlacement:
			May be one of "_NONE", "_ABOVE", "_BELOW", or
			"_ABOVE_BELOW".</p>
		<p>barcodeValue: String value to be encoded.</p>
		</ul>
	<p>The function returns a String with "true" representing
		a successful completion, and "false" representing an error case.</p>
	*/

	public Object builtIn (Blackboard blackboard, String name)
		throws Exception
	{
		if (name == "Barcode.print") {
			// The script passes the image prefix in the local named "arg".
			String object = (String) blackboard.getLocal
				("arg", String.class);
			return (printBarcode(object));
		} else {
			// An unrecognised function name returns an empty string.
			return ("");
		}
	}
}
