package com.melvarex.readerpdfproto.view;

/**
 * Interface implémentée par toutes les enrichements ayant un média type audio et vidéo
 * L'unique méthode permet de stopper la lecture des médias
 * @see PausableMedia#pauseMedia()
 */
public interface PausableMedia {
	/**
	 * Met en pause le média actuel
	 */
	public void pauseMedia();

}
