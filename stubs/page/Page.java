/*
 * Stand-in for the browser page that hosts the applets (a browser with the Java plug-in no longer
 * exists): it creates the applet in a window, hands it its parameter serverUrl and the page's
 * fields, runs init and start, calls the method the page's script calls, then stop and destroy.
 * It is the applet's stub and context, and its window: eval answers
 * document.getElementById("ID").value from the fields (null for a field the page lacks).
 *   java page.Page APPLET_CLASS SERVER_URL METHOD [ARGUMENT ...] [ID=value ...]
 */
package page;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Runs one applet outside a browser, with a single object serving as the applet's stub, context
 * and script window, so the parameters, field values and lifecycle calls all come from it.
 */
@SuppressWarnings("deprecation")
public class Page extends JSObject implements AppletStub, AppletContext {

	private static final Pattern FIELD = Pattern.compile("document\\.getElementById\\(\"([^\"]*)\"\\)\\.value;?");

	private final String serverUrl;
	private final Map<String, String> fields;
	private Applet applet;

	public Page(String serverUrl, Map<String, String> fields) {
		this.serverUrl = serverUrl;
		this.fields = fields;
	}

	// the method takes String arguments; returns what it returns
	public Object run(String appletClass, String method, String... arguments) throws Exception {
		applet = (Applet) Class.forName(appletClass).getConstructor().newInstance();
		applet.setStub(this);
		Frame window = new Frame(appletClass);
		window.add(applet);
		window.setSize(320, 200);
		window.setVisible(true);
		try {
			applet.init();
			applet.start();
			Class<?>[] types = new Class<?>[arguments.length];
			Arrays.fill(types, String.class);
			return applet.getClass().getMethod(method, types).invoke(applet, (Object[]) arguments);
		} finally {
			applet.stop();
			applet.destroy();
			window.dispose();
		}
	}

	@Override
	public Object eval(String js) throws JSException {
		// A browser's JSObject.eval runs any script; this stub throws JSException for every script
		// except a field read.
		Matcher field = FIELD.matcher(js.trim());
		if (!field.matches()) {
			throw new JSException("the page stand-in knows document.getElementById(\"ID\").value only: " + js);
		}
		return fields.get(field.group(1));
	}

	@Override
	public Object call(String name, Object... args) throws JSException {
		throw new JSException("no function " + name + " on the page");
	}

	@Override
	public Object getMember(String name) throws JSException {
		throw new JSException("no member " + name + " on the page");
	}

	@Override
	public void setMember(String name, Object value) throws JSException {
		throw new JSException("no member " + name + " on the page");
	}

	@Override
	public void removeMember(String name) throws JSException {
		throw new JSException("no member " + name + " on the page");
	}

	@Override
	public Object getSlot(int index) throws JSException {
		throw new JSException("no slot " + index + " on the page");
	}

	@Override
	public void setSlot(int index, Object value) throws JSException {
		throw new JSException("no slot " + index + " on the page");
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		// Null in this stub, where a browser gives the URL of the page or the applet's code.
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public String getParameter(String name) {
		return "serverUrl".equals(name) ? serverUrl : null;
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
	}

	@Override
	public void showDocument(URL url, String target) {
	}

	@Override
	public void showStatus(String status) {
		// Prints to standard output instead of a browser's status bar.
		System.out.println(status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> fields = new LinkedHashMap<>();
		List<String> arguments = new ArrayList<>();
		for (String arg : Arrays.asList(args).subList(3, args.length)) {
			int eq = arg.indexOf('=');
			if (eq < 0) {
				arguments.add(arg);
			} else {
				fields.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		Object result = new Page(args[1], fields).run(args[0], args[2], arguments.toArray(new String[0]));
		System.out.println(args[2] + " returned " + result);
		System.exit(0);
	}
}
