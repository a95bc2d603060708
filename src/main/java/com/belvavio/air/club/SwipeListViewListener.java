package com.belvavio.air.club;

/**
 * @see SwipeListView
 */
public interface SwipeListViewListener {

	/**
	 * Called when the swipe mode of an item is requested
	 * 
	 * @param position
	 * 				Position of the item
	 * @return swipe mode for the item
	 */
	public int onChangeSwipeMode(int position);
	
	/**
	 * Called when the user choice some item in selection mode
	 * 
	 * @param position	
	 * 				Position of choiced item
	 * @param selected
	 * 				true if choicer, false otherwise
	 */
	public void onChoiceChanged(int position, boolean selected);
	
	/**
	 * Called when close selection mode
	 */
	public void onChoiceEnded();
	
	/**
	 * Called when open selection mode
	 */
	public void onChoiceStarted();

	/**
	 * Taps report the item's position, with separate callbacks for its back view and its front
	 * view.
	 */
	public void onClickBackView(int position);

	public void onClickFrontView(int position);

	public void onClosed(int position, boolean fromRight);

	/**
	 * One call covers all the dismissed positions.
	 */
	public void onDismiss(int[] reverseSortedPositions);

	/**
	 * Neither the first-item nor the last-item callback passes a position.
	 */
	public void onFirstListItem();

	public void onLastListItem();

	public void onListChanged();

	public void onMove(int position, float x);

	public void onOpened(int position, boolean toRight);

	public void onStartClose(int position, boolean right);

	public void onStartOpen(int position, int action, boolean right);
}
