/*
 * Declares pause with up to two highlighted indices, stop, init, and getters for those indices.
 */
package util;

public interface SortListener {

	public void pause();

	public void pause(int h1);

	public void pause(int h1, int h2);

	public void stop();

	public void init();

	public int getH1();

	public int getH2();
}
