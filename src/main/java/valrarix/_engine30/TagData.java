/*
 * Stores a position, an up vector and a forward vector for each frame, in three flat float arrays
 * with three floats per frame starting at index frame*3. The protected setters fill one frame's
 * vector, and describe prints all three vectors for one frame.
 */
package valrarix._engine30;

public class TagData {
	private final float positions[];
	private final float ups[];
	private final float forwards[];
	private String name;
	
	/**
	 * The arrays are sized once from frameCount and never grow. Any frameNumber outside
	 * 0..frameCount-1 throws ArrayIndexOutOfBoundsException.
	 */
	public TagData(int frameCount) {
		positions = new float[frameCount * 3];
		ups = new float[frameCount * 3];
		forwards = new float[frameCount * 3];
	}
	
	public String describe(int frameNumber) {
		return "Tag Pos " + positions[frameNumber*3 + 0] + " " + positions[frameNumber*3 + 1] + " " + positions[frameNumber*3 + 2] + 
			"   Up: " + ups[frameNumber*3 + 0] + " " + ups[frameNumber*3 + 1] + " " + ups[frameNumber*3 + 2] + 
			"   Fw: " + forwards[frameNumber*3 + 0] + " " + forwards[frameNumber*3 + 1] + " " + forwards[frameNumber*3 + 2];
	}
	
	protected void setPosition(float x, float y, float z, int frameNumber) {
		positions[frameNumber*3 + 0] = x;
		positions[frameNumber*3 + 1] = y;
		positions[frameNumber*3 + 2] = z;
	}
	
	protected void setName(String name) {
		this.name = name;
	}
	
	protected void setUp(float x, float y, float z, int frameNumber) {
		ups[frameNumber*3 + 0] = x;
		ups[frameNumber*3 + 1] = y;
		ups[frameNumber*3 + 2] = z;
	}
	
	protected void setForward(float x, float y, float z, int frameNumber) {
		forwards[frameNumber*3 + 0] = x;
		forwards[frameNumber*3 + 1] = y;
		forwards[frameNumber*3 + 2] = z;
	}
	
	@Override
	public String toString() {
		// Shows only frame 0, so it needs a frameCount of at least 1.
		return describe(0);
	}
}
