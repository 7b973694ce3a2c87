/*
 * Keeps loaded meshes in a map keyed by name and loads missing ones from a raw resource or a
 * .model asset. loadMeshFromResource reads MeshData through readModelData and falls back to a
 * built-in placeholder when reading fails. Otherwise it hands the data to loadFromData, which
 * picks InterleavedMesh for one-frame data and Mesh for anything else. getMesh loads on a miss
 * while findMesh only looks up, and both remember the last hit. unloadAll releases every mesh and
 * clears both the map and the remembered hit.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class MeshManager {
	private HashMap<String, Mesh> meshes = new HashMap<>();
	/**
	 * lastName is compared with ==, so the shortcut only hits for the same String object. An equal
	 * string built elsewhere falls through to the map lookup.
	 */
	private Mesh lastMesh = null;
	private String lastName = null;
	private String packageName;
	private Context context;
	
    public MeshManager(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Builds a single triangle drawn twice with opposite winding. It is stored under the requested
     * name, so later lookups find it instead of reading the data again.
     */
    private synchronized void loadPlaceholderMesh(GraphicsContext g, String name) {
    	final float[] positions = new float[] {
    			-1f, 0f, -1f,
    			0f, 0f, 1f,
    			1f, 0f, -1f
    	};
    	final byte[] normals = new byte[] {
    			127, 0, 0,
    			127, 0, 0,
    			127, 0, 0
    	};
    	final float[] uvs = new float[] {
    			-1f, -1f,
    			0f, 1f,
    			1f, -1f
    	};
    	final short[] indices = new short[] {
    			0, 1, 2,
    			1, 0, 2
    	};
    	
    	MeshData mdata = new MeshData(positions, normals, uvs, null, indices, 1);
    	Mesh mesh = new Mesh();

    	mesh.initialize(g, mdata, /* calculateTangents = */ false);
    	meshes.put(name, mesh);
    }
    
    public synchronized Mesh loadFromData(GraphicsContext g, MeshData mdata, boolean calculateTangents, Mesh mesh) {
		// When the name is already loaded, the existing mesh is returned and the mesh passed in is
		// left uninitialized.
		if (isLoaded(mdata.name)) {
			return findMesh(mdata.name);
		}
		if (mesh == null) {
			if (mdata.frameCount == 1) {
				mesh = new InterleavedMesh();
			} else {
				mesh = new Mesh();
			}
		}
		mesh.initialize(g, mdata, calculateTangents);
		meshes.put(mdata.name, mesh);
		return mesh;
    }
    
    /**
     * Load a mesh by asset name, which is also the name used to fetch it later
     * @param name Name of an asset
     */
    public synchronized Mesh loadMesh(GraphicsContext g, String name) {
    	return loadMeshFromResource(g, name, false, null);
    }
    
    public synchronized Mesh loadMeshFromResource(GraphicsContext g, String name, boolean calculateTangents, Mesh mesh) {
    	if (isLoaded(name)) {
    		Log2.debug("MeshManager: Already loaded " + name);
    		return findMesh(name);
    	}

		MeshData mdata = readModelData(name);
		if (mdata == null) {
			loadPlaceholderMesh(g, name);
			return findMesh(name);
		} else {
			return loadFromData(g, mdata, calculateTangents, mesh);
		}
    }
    
    public synchronized void unloadAll(GraphicsContext g) {
    	Log2.debug("MeshManager unloading all meshes");
    	// Every mesh is unloaded before the map is cleared. lastName and lastMesh are reset too,
    	// so the shortcut cannot hand back a released mesh.
    	Set<String> names = meshes.keySet();
    	for (String name : names) {
    		Mesh r = meshes.get(name);
    		r.unload(g);
    	}
    	meshes.clear();
    	lastName = null;
    	lastMesh = null;
    }
    
    public boolean isLoaded(String name) {
    	return meshes.containsKey(name);
    }
    
    public Mesh getMesh(GraphicsContext g, String name) {
    	if (name == lastName)
    		return lastMesh;
    	
    	Mesh r = meshes.get(name);
    	if (r == null) {
    		Log2.debug("MeshManager: Couldn't find " + name + ", attempting to load...");
    		loadMesh(g, name);
    		r = meshes.get(name);
    	}
    	lastName = name;
    	lastMesh = r;
    	return r;
    }
    
    public Mesh findMesh(String name) {
    	if (name == lastName)
    		return lastMesh;
    	
    	Mesh r = meshes.get(name);
    	// A miss returns null and leaves lastName and lastMesh unchanged.
    	if (r == null) {
    		Log2.error("MeshManager: ERROR: Couldn't find " + name + ", cannot load on demand, returning null...");
    	}
    	else {
    		lastName = name;
    		lastMesh = r;
    	}
    	return r;
    }
    
    public MeshData readModelData(String name) {
    	InputStream istr = null;
    	try {
    		Resources res = context.getResources();
    		// getIdentifier returns 0 when no raw resource has this name, and the asset name.model
    		// is tried instead. Failing to open either one yields null.
    		int resId = res.getIdentifier(name,  "raw", packageName);
    		if (resId != 0) {
    			istr = res.openRawResource(resId);
    		}
    		else {
    			AssetManager assets = res.getAssets();
    			istr = assets.open(name + ".model");
    		}
    	} catch (Exception e) {
    		Log2.error("MeshManager: ERROR opening " + name);
    		return null;
    	}
    	Log2.debug("MeshManager reading " + name);
    	MeshData model = Mesh.readMeshData(name, istr);
    	try {
    		istr.close();
    	} catch (IOException e) {}
    	return model;
    }
}
