/*
 * Empty serializable marker type; it declares no callback methods.
 */
package com.beldano.um.api;

import java.io.Serializable;

public interface UmFileTrans$EventHandler extends Serializable{}
