/*
 * Lays out a Canvas container. The canvas, renderer pane and glass pane share the area left after
 * insets and any visible scroll bars. The vertical bar goes at the right edge, the horizontal bar
 * at the bottom, and the corner component in the gap where they meet. Components register under
 * the string role keys, and registering a new component under a role detaches that role's previous
 * holder. Bar visibility follows the canvas scroll bar policies: in the as-needed case, a bar
 * shows when the content bounds extend more than one unit past the visible area divided by zoom.
 * Each public entry point runs under the AWT tree lock, and needsRelayout repeats the visibility
 * decision to tell whether a layout pass would show or hide a bar differently.
 */
package app.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * CanvasLayout provides the scroll bars layout customization happening as part of canvas layout process. 
 *
 */

class CanvasLayout implements LayoutManager{

    /** - renderer pane layout role */
    static String rendererPaneKey = "CanvasLayout.RENDERER_PANE";
    
    /** - glass pane layout role */
    static String glassPaneKey = "CanvasLayout.GLASS_PANE";
    
    /** - canvas layout role */
    static String canvasKey = "CanvasLayout.CANVAS";
    
    /** - corner component layout role */
    static String cornerKey = "CanvasLayout.CORNER";
    
    /** - horizontal scroll bar layout role */
    static String horizontalScrollBarKey = "CanvasLayout.HORIZONTAL_SCROLLBAR";
    
    /** - vertical scroll bar layout role */
    static String verticalScrollBarKey= "CanvasLayout.VERTICAL_SCROLLBAR";
    
    /** - Canvas component*/
    TooltipComponent canvas;
    
    /** - Glass pane component*/
    JPanel glassPane;
    
    /** - Renderer pane component*/
    JComponent rendererPane;
    
    /** - Canvas corner component*/
    Component cornerComponent;
    
    /** - Vertical scroll component*/
    JScrollBar verticalScrollBar;
    
    /** -Horizontal scroll component*/
    JScrollBar horizontalScrollBar;
    
    /**
     * The policy constants reuse JScrollPane's values, so Canvas policies are compared against
     * those numbers.
     */
    private static final int VERTICAL_NEVER = javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER;

    private static final int VERTICAL_ALWAYS = javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
    
    private static final int HORIZONTAL_NEVER = javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;

    private static final int HORIZONTAL_ALWAYS = javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
    
    /**
     * {@inheritDoc}
     * <p>
     * Add a component to be laid out by the layout manager. The Canvas component can be added, if required. name must be one of the 
     * keys defined in this class.
     */
    @Override
    public void addLayoutComponent(String name, Component component) {
        // Role assignment runs under the component's tree lock, like the other layout callbacks.
        synchronized(component.getTreeLock()) {
        	assignComponent(name, component);
        }
    }
    
    /**
     * Matches name against each role key, so a null or unknown name stores nothing. The casts tie
     * each role to a type: a component that is not a JScrollBar under a scroll bar key raises
     * ClassCastException after the old holder was already detached.
     */
    private void assignComponent(String name, Component component){
    	// A branch returns after its match only while this flag is false. With a true flag, the
    	// remaining keys are still compared, which stores nothing more because one name equals at
    	// most one key.
    	boolean terminate = Canvas.flowFlag();
        if (glassPaneKey.equals(name)) {
        	// replaceComponent detaches any previous glass pane from its parent before the new one
        	// is stored.
        	glassPane = (JPanel)replaceComponent(glassPane, component);
        	if(!terminate)return;
        }
        if (canvasKey.equals(name)){
        	canvas = (TooltipComponent)replaceComponent(canvas, component);
        	if(!terminate)return;
        }
        if (verticalScrollBarKey.equals(name)){
        	verticalScrollBar = (JScrollBar)replaceComponent(verticalScrollBar, component);
        	if(!terminate)return;
        }
        if (horizontalScrollBarKey.equals(name)){
        	horizontalScrollBar = (JScrollBar)replaceComponent(horizontalScrollBar, component);
        	if(!terminate)return;
        }
        if (cornerKey.equals(name)){
        	cornerComponent = replaceComponent(cornerComponent, component);
        	if(!terminate)return;
        }
        if (rendererPaneKey.equals(name)){
        	rendererPane = (JComponent)replaceComponent(rendererPane, component);
        }
    }

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void removeLayoutComponent(Component component) {
        synchronized(component.getTreeLock()) {
        	removeComponent(component);
        }
    }
    
    /**
     * Clears each role field holding component by identity; a component that was never registered
     * leaves every field unchanged.
     */
    private void removeComponent(Component component){
    	boolean terminate = Canvas.branchFlag();
        if (glassPane == component){
        	glassPane = null;
        	if(terminate)return;
        }
        if (canvas == component){
        	canvas = null;
        	if(terminate)return;
        }
        if (verticalScrollBar == component){
        	verticalScrollBar = null;
        	if(terminate)return;
        }
        if (horizontalScrollBar == component){
        	horizontalScrollBar = null;
        	if(terminate)return;
        }
        if (cornerComponent == component){
        	cornerComponent = null;
        	if(terminate)return;
        }
        if (rendererPane == component){
        	rendererPane = null;
        }
    }
    
    /**
     * {@inheritDoc}
     *  
     * Calculates the preferred size of the canvas taking into account the scroll bar policies of the canvas. 
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized(parent.getTreeLock()) {
            return computePreferredSize(parent);
        }
    }

    /**
     * Sums the insets, the canvas preferred size widened to the glass pane's, and the thickness of
     * each bar its policy may show. Example: insets 2 per side, canvas 300x200, no horizontal bar,
     * and an as-needed vertical bar 15 wide that is needed gives 319 by 204.
     */
    private Dimension computePreferredSize(Container parent){
    	Canvas myCanvas = (Canvas)parent;
    	boolean terminated = Canvas.branchFlag();
    	int verticalMode = myCanvas.getVerticalScrollBarPolicy();
    	int horizontalMode = myCanvas.getHorizontalScrollBarPolicy();
    	double zoomFactor = myCanvas.getZoom();
        Insets insets = parent.getInsets();
        int width = insets.left + insets.right;
        int height = insets.top + insets.bottom;
        app.geometry.Bounds scrollState = null;
        Dimension appSize = null;
        TooltipComponent canvasComponent = canvas;
        if(canvasComponent!= null){
        	// Content bounds are read only when a canvas component exists. Without one, as-needed
        	// bars add no space.
        	scrollState = scrollStateOf(myCanvas);
        	appSize = canvasComponent.getPreferredSize();
        }
        if(glassPane != null){
        	if(appSize != null){
        		// Grows the canvas preferred size in place so it covers the glass pane's preferred
        		// size.
        		appSize.setSize(Math.max(appSize.getWidth(), glassPane.getPreferredSize().getWidth()),
						        Math.max(appSize.getHeight(), glassPane.getPreferredSize().getHeight()));
        		// When the branch flag is false, the glass pane's size alone is used instead.
        		if(!terminated){
        			appSize = glassPane.getPreferredSize();
        		}
        	}else{
        		appSize = glassPane.getPreferredSize();
        	} 
        }
        if (appSize != null) {
            width += appSize.width;
            height += appSize.height;
        }
        JScrollBar verticalScroll = verticalScrollBar;
        if(verticalScroll != null && verticalMode != VERTICAL_NEVER){
        	boolean alwaysShown = verticalMode == VERTICAL_ALWAYS;
        	if(alwaysShown){
        		width += verticalScroll.getPreferredSize().width;
        	}
        	// As-needed test: content height in model units against the preferred height divided
        	// by zoom. Example: zoom 2 and a 200-pixel height show 100 units, so content 120 tall
        	// adds the bar's width.
        	if(!(alwaysShown && terminated) && appSize != null && scrollState!= null && scrollState.height > appSize.height/zoomFactor){
        		width += verticalScroll.getPreferredSize().width;
        	}
        }
        JScrollBar horizontalScroll = horizontalScrollBar;
        if(horizontalScroll != null && horizontalMode != HORIZONTAL_NEVER){
        	boolean alwaysShown = horizontalMode == HORIZONTAL_ALWAYS;
        	if(alwaysShown){
        		height += horizontalScroll.getPreferredSize().height;
        	}
        	if(!(alwaysShown && terminated) && appSize != null && scrollState!= null && scrollState.width > appSize.width/zoomFactor){
        		height += horizontalScroll.getPreferredSize().height;
        	}
        }        
        return new Dimension(width, height);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized(parent.getTreeLock()) {
            return computeMinimumSize(parent);
        }
    }

    /**
     * Adds the canvas minimum size, then for each bar whose policy is not never, adds its
     * thickness along one axis and takes the maximum along the other. The result is finally raised
     * to the glass pane's minimum. Example: no insets, canvas 50x40 and a vertical bar of minimum
     * 15x60 give 65 by 60.
     */
    private Dimension computeMinimumSize(Container parent){
    	Canvas myCanvas = (Canvas)parent;
    	int verticalMode = myCanvas.getVerticalScrollBarPolicy();
    	int horizontalMode = myCanvas.getHorizontalScrollBarPolicy();
        Insets insets = parent.getInsets();
        int width = insets.left + insets.right;
        int height = insets.top + insets.bottom;
        TooltipComponent canvasComponent = canvas;
        if(canvasComponent!= null){
        	Dimension innerSize = canvasComponent.getMinimumSize();
        	width += innerSize.width;
        	height += innerSize.height;
        }
        JScrollBar verticalScroll = verticalScrollBar;
        if(verticalScroll != null && verticalMode != VERTICAL_NEVER){
        	Dimension scrollSize = verticalScroll.getMinimumSize();
        	width += scrollSize.width;
        	height = Math.max(height, scrollSize.height);
        }
        JScrollBar horizontalScroll = horizontalScrollBar;
        if(horizontalScroll != null && horizontalMode != HORIZONTAL_NEVER){
        	Dimension scrollSize = horizontalScroll.getMinimumSize();
        	width = Math.max(width, scrollSize.width);
        	height += scrollSize.height;
        }
		if(glassPane != null){
			width = Math.max(width, glassPane.getMinimumSize().width);
	        height = Math.max(height, glassPane.getMinimumSize().height);
		}
        return new Dimension(width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutContainer(Container parent) {
        synchronized(parent.getTreeLock()) {
            doLayout(parent);
        }
    }
    
    /**
     * Decides vertical visibility first and narrows the content width for the bar, then decides
     * horizontal visibility against that narrower width. If the horizontal bar then takes height,
     * vertical visibility is checked again against the smaller height, because less visible height
     * can make content overflow. Only after that are bars, panes and the corner placed.
     */
    private void doLayout(Container parent){
    	Canvas myCanvas = (Canvas)parent;
    	boolean terminated = Canvas.branchFlag();
    	Dimension size = myCanvas.getSize();
    	int verticalMode = myCanvas.getVerticalScrollBarPolicy();
    	int horizontalMode = myCanvas.getHorizontalScrollBarPolicy();  	
		Rectangle bounds = new Rectangle(size);
        Insets insets = parent.getInsets();
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
		// Content bounds and the view point are in model units, so visible extents are divided by
		// zoom before comparing.
		app.geometry.Bounds scrollState = scrollStateOf(myCanvas);
		app.geometry.Point scrollPos = myCanvas.getViewPoint();
		boolean verticalScroll;
		double zoomFactor = myCanvas.getZoom();
		// a case falls through to the next one unless the flag is set
		switch(verticalMode){
			case VERTICAL_ALWAYS:
				verticalScroll = true;
				if(terminated)break;
			case VERTICAL_NEVER:
				verticalScroll = false;
				if(terminated)break;
			default:
				// A bar shows when the content's top is more than one unit above the view point,
				// or its bottom more than one unit below the visible bottom. Example: minY 0,
				// height 500, view y 0, height 300, zoom 1: 499 > 300, so the bar shows.
				verticalScroll = scrollState.minY + 1 < scrollPos.y ||
						  		 scrollState.minY + scrollState.height - 1 > scrollPos.y + size.height/zoomFactor;
		}
		// Stays zero-width unless the bar is shown; a hidden bar still receives these bounds
		// below.
		Rectangle yScrollBounds = new Rectangle(0, bounds.y, 0, 0);
		JScrollBar verticalBar = verticalScrollBar;
		if(verticalScroll && verticalBar != null){
			int yScrollSize = verticalBar.getPreferredSize().width;
			bounds.width -= yScrollSize;
			yScrollBounds.width = yScrollSize;
			// The bar takes the strip at the right edge of the already narrowed content area.
			yScrollBounds.x = bounds.x + bounds.width;
		}
		boolean horizontalScroll;
		switch(horizontalMode){
			case HORIZONTAL_ALWAYS:
				horizontalScroll = true;
				if(terminated)break;
			case HORIZONTAL_NEVER:
				horizontalScroll = false;
				if(terminated)break;
			default:
				// This uses bounds.width, which is already narrowed by a vertical bar, so the
				// vertical decision must come first.
				horizontalScroll = scrollState.minX + 1 < scrollPos.x ||
					   			   scrollState.minX + scrollState.width - 1 > scrollPos.x + bounds.width/zoomFactor;
		}
		Rectangle xScrollBounds = new Rectangle(bounds.x, 0, 0, 0);
		JScrollBar horizontalBar = horizontalScrollBar;
		if(horizontalScroll && horizontalBar != null){
			int xScrollSize = horizontalBar.getPreferredSize().height;
			bounds.height -= xScrollSize;
			xScrollBounds.height = xScrollSize;
			xScrollBounds.y = bounds.y + bounds.height;
			// Re-check, because the horizontal bar has just reduced bounds.height; the vertical
			// bar is skipped under the never policy.
			if(!verticalScroll && verticalBar != null && VERTICAL_NEVER != verticalMode){
					verticalScroll = scrollState.minY + 1 < scrollPos.y ||
					 	   		   	 scrollState.minY + scrollState.height - 1 > scrollPos.y + bounds.height/zoomFactor;
					if(verticalScroll){
						int yScrollSize = verticalBar.getPreferredSize().width;
						bounds.width -= yScrollSize;
						yScrollBounds.width = yScrollSize;
						yScrollBounds.x = bounds.x + bounds.width;
					}
			}
		}
		// The bar lengths are set only after both decisions, so each bar stops where the other
		// begins.
		yScrollBounds.height = bounds.height;
		xScrollBounds.width = bounds.width;
		// The canvas is prepared after the visibility decisions and before any child gets new
		// bounds.
		myCanvas.prepareLayout();
		if(verticalBar!= null){
			verticalBar.setBounds(yScrollBounds.x, yScrollBounds.y, 
					 				  yScrollBounds.width, yScrollBounds.height);
			verticalBar.setVisible(verticalScroll);
			
		}
		if(horizontalBar!= null){
			horizontalBar.setBounds(xScrollBounds.x, xScrollBounds.y, 
					 				  xScrollBounds.width, xScrollBounds.height);
			horizontalBar.setVisible(horizontalScroll);
		}
        if (rendererPane!= null) {
            rendererPane.setBounds(bounds);
        }
		if(canvas!= null){
			canvas.setBounds(bounds);
		}
		if(cornerComponent!= null){
			// The corner fills the rectangle to the right of and below the content area, sized by
			// the two bar thicknesses. It is visible only when both bars are.
			cornerComponent.setBounds(bounds.x + bounds.width, bounds.y + bounds.height,
					 			yScrollBounds.width, xScrollBounds.height);
			cornerComponent.setVisible(verticalScroll && horizontalScroll);
		}
		if(glassPane!= null){
			glassPane.setBounds(bounds);
		}
    }
    
    /**
     * Reports whether a layout pass would now show or hide a bar differently from its current
     * visibility, for example after the content bounds, view point, size or zoom change.
     */
    boolean needsRelayout(Container parent){
    	synchronized(parent.getTreeLock()) {
            return scrollBarVisibilityChanged(parent);
        }
    }
    
    /**
     * Repeats doLayout's visibility decisions without moving anything, then compares them with
     * each bar's isVisible; a missing bar counts as hidden.
     */
    private boolean scrollBarVisibilityChanged(Container parent){
    	Canvas myCanvas = (Canvas)parent;
    	Dimension size = myCanvas.getSize();
    	int verticalMode = myCanvas.getVerticalScrollBarPolicy();
    	int horizontalMode = myCanvas.getHorizontalScrollBarPolicy();  	
		Rectangle bounds = new Rectangle(size);
        Insets insets = parent.getInsets();
        bounds.x += insets.left;
        bounds.y += insets.top;
        boolean terminate = Canvas.flowFlag();
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
		app.geometry.Bounds scrollState = scrollStateOf(myCanvas);
		boolean verticalScroll;
		app.geometry.Point scrollPos = myCanvas.getViewPoint();
		double zoomFactor = myCanvas.getZoom();
		// a case falls through to the next one while the flag is set
		switch(verticalMode){
			case VERTICAL_ALWAYS:
				verticalScroll = true;
				if(!terminate)break;
			case VERTICAL_NEVER:
				verticalScroll = false;
				if(!terminate)break;
			default:
				verticalScroll = scrollState.minY + 1 < scrollPos.y ||
							 scrollState.minY + scrollState.height - 1 > scrollPos.y + size.height/zoomFactor;
		}
		Rectangle yScrollBounds = new Rectangle(0, bounds.y, 0, 0);
		JScrollBar verticalBar = verticalScrollBar;
		if(verticalScroll && verticalBar != null){
			int yScrollSize = verticalBar.getPreferredSize().width;
			bounds.width -= yScrollSize;
			yScrollBounds.width = yScrollSize;
			yScrollBounds.x = bounds.x + bounds.width;
		}
		boolean horizontalScroll;
		switch(horizontalMode){
			case HORIZONTAL_ALWAYS:
				horizontalScroll = true;
				if(!terminate)break;
			case HORIZONTAL_NEVER:
				horizontalScroll = false;
				if(!terminate)break;
			default:
				horizontalScroll = scrollState.minX + 1 < scrollPos.x ||
								  scrollState.minX + scrollState.width - 1 > scrollPos.x + bounds.width/zoomFactor;
		}
		Rectangle xScrollBounds = new Rectangle(bounds.x, 0, 0, 0);
		JScrollBar horizontalBar = horizontalScrollBar;
		if(horizontalScroll && horizontalBar != null){
			int xScrollSize = horizontalBar.getPreferredSize().height;
			bounds.height -= xScrollSize;
			xScrollBounds.height = xScrollSize;
			xScrollBounds.y = bounds.y + bounds.height;
			// The re-check here only updates the flag, since no bounds are set in this method.
			if(!verticalScroll && verticalBar != null && VERTICAL_NEVER != verticalMode){
				verticalScroll = scrollState.minY + 1 < scrollPos.y ||
						   		   scrollState.minY + scrollState.height - 1 > scrollPos.y + bounds.height/zoomFactor;
			}
		}
		boolean yOldVisible = verticalBar!= null && verticalBar.isVisible();
		boolean xOldVisible = horizontalBar!= null && horizontalBar.isVisible(); 
		// A true result means at least one bar would change visibility.
		return verticalScroll != yOldVisible || horizontalScroll != xOldVisible;
    }
    
    /**
     * Returns the content bounds of the view in model units, the extent the scroll bars must
     * cover.
     */
    static app.geometry.Bounds scrollStateOf(Canvas view){
		return view.getContentBounds();
    }
    
    /**
     * Detaches oldComponent from its parent when a different component takes its role, and returns
     * the new one to store. Passing the same component again keeps it attached, and a null old
     * component is simply replaced.
     */
    static Component replaceComponent(Component oldComponent, Component newComponent){
    	if (oldComponent!= null && oldComponent!= newComponent) {
    		Container oldParent = oldComponent.getParent();
    		oldParent.remove(oldComponent);
        }
    	return newComponent;
    }
}
