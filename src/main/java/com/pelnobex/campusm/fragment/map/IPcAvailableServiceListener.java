package com.pelnobex.campusm.fragment.map;

import java.util.HashMap;

/**
 * Hears the outcome of a PcAvailableService call: the new notes keyed by location reference, or
 * the error message.
 */
public interface IPcAvailableServiceListener {

	void onSuccessfullUpdate(HashMap<String, String> updateResult);

	void error(String errorMessage);
}
