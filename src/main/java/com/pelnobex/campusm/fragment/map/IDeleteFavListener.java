package com.pelnobex.campusm.fragment.map;

import java.io.Serializable;

/**
 * Told when the position detail screen removes a favourite. Serializable because it travels in
 * the detail screen's arguments under "listener".
 */
public interface IDeleteFavListener extends Serializable {

	void deleteFav(String posCode);
}
