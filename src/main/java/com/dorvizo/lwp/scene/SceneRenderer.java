package com.dorvizo.lwp.scene;

import android.content.Context;

public class SceneRenderer extends com.dorvizo.core.render.SceneRenderer {

	public SceneRenderer(Context context) {
		super(context);
		
		// forceLayer is also the active layer. getScene casts it, so it must stay a ParticleScene.
		forceLayer = new ParticleScene();
		activeLayer = forceLayer;
		
		checkLayers();
	}
	
	public ParticleScene getScene() {
		return (ParticleScene) forceLayer;
	}

}
