package a.a.a.a.a;

/**
 * Stand-in for the analytics tracker of an obfuscated library that no registry serves. Analytics
 * is not rebuilt: page views go nowhere.
 */
public class f {

	public void a(String page) {
	}

}
