/*
 * Reports whether content can be pulled down or up, and defines the shared pull state codes.
 */
package com.elletix.funsoso.widget.pulltorefresh;

public interface CanPull {

	boolean canPullDown();

	boolean canPullUp();
	int INIT = 0;
	int RELEASE_TO_REFRESH = 1;
	int REFRESHING = 2;
	int RELEASE_TO_LOAD = 3;
	int LOADING = 4;
	int REFRESH_FINISHED = 5;
	int LOAD_FINISHED = 6;

}
