/*
 * Shared single instance that pairs the most recently registered navigator with the most recently
 * registered scroller, linking them once both are known.
 */
package np.app.fixflick.imagenavigation;

class ImageNavScrollManager {
	
	private static ImageNavScrollManager theInstance = new ImageNavScrollManager();
	
	public static ImageNavScrollManager getInstance() { return theInstance; }
	
	private ImageNavScrollManager() { }
	
	private ImageNavigator currentNav = null;
	private ImageScroller currentScroll = null;
	
	/**
	 * Does nothing until both sides are set; after that, every new registration re-links the pair
	 * and pushes the current scroll view to the navigator.
	 */
	private synchronized void link() {
		if(currentNav == null || currentScroll == null) return;
		
		currentNav.setScroller(currentScroll);
		currentScroll.setNavigator(currentNav);
		
		currentScroll.updateScrollForNavigator();
	}
	
	public void setNavigator(ImageNavigator n) {
		currentNav = n;
		link();
	}
	
	public void setScroller(ImageScroller s) {
		currentScroll = s;
		link();
	}
	
}
