// Stand-in for a browser's applet host (the Java plug-in, appletviewer), gone from Java since 11.
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;

/**
Runs one applet in a window, as a page hosted it. The first argument is the code base, the URL the
page came from (also its document base); the others are the applet tag's name=value parameters, with
code= naming the applet class and width=, height= its size (800x600 unless given):
<code>AppletViewer http://localhost:27488/ code=com.brivorio.meson.gl.remote.MesonGLSocketClient protocol=http</code>.
The applet's status shows as the window title; a document it asks to show is printed. Closing the
window stops and destroys the applet.
*/
public class AppletViewer
{
	public static void main(String[] args) throws Exception
	{
		final URL base = new URL(args[0]);
		final Hashtable parameters = new Hashtable();
		for (int i = 1; i < args.length; i++) parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		final Applet applet = (Applet)Class.forName((String)parameters.get("code")).getDeclaredConstructor().newInstance();
		final Frame frame = new Frame(args[0]);
		final AppletContext context = (AppletContext)Proxy.newProxyInstance(AppletViewer.class.getClassLoader(), new Class[] {AppletContext.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] a)
			{
				if (method.getName().equals("showStatus")) frame.setTitle((String)a[0]);
				if (method.getName().equals("showDocument")) System.out.println("showDocument " + a[0]);
				return null;
			}
		});
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return (String)parameters.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) { applet.setSize(w, h); }
		});
		applet.setPreferredSize(new Dimension(Integer.parseInt((String)parameters.getOrDefault("width", "800")), Integer.parseInt((String)parameters.getOrDefault("height", "600"))));
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
