package com.dorvizo.lwp.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface used to create and destroy EGL contexts.
 */
interface EGLContextFactory {
    /**
     * Implementations create a context for the config picked by an EGLConfigChooser.
     * destroyContext releases a context they created.
     */
    EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

    void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
