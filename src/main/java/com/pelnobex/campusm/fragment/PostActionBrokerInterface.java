package com.pelnobex.campusm.fragment;

/**
 * A page showing web content that FragmentHolder answers after an action (address picker, stored
 * address): the answer is a "javascript:callback(...)" URL to run on the page.
 */
public interface PostActionBrokerInterface {
	void loadData(String javascriptUrl);
}
