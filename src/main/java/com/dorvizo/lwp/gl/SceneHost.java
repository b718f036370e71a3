package com.dorvizo.lwp.gl;

import android.content.Context;

import com.dorvizo.lwp.scene.ParticleScene;

public class SceneHost extends com.dorvizo.core.render.SceneRenderer implements GLWallpaperService.Renderer {

	public SceneHost(Context context) {
		super(context);
		
		// forceLayer is also the active layer. getParticleScene casts it, so it must stay a ParticleScene.
		forceLayer = new ParticleScene();
		activeLayer = forceLayer;
		
		checkLayers();
	}
	
	public ParticleScene getParticleScene() {
		return (ParticleScene) forceLayer;
	}

}
