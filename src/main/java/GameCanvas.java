/*
 * A full-screen canvas that loads a packed resource stream, plays an intro, and then runs a tab
 * bar over a 140x176 background picture. The tabs start page transitions, zoom, panning, a
 * slideshow and a quit popup. A Timer task asks for a repaint every 45 ms. paint() then branches
 * on screenState: 9 loading, 2 intro, 3 menu, 4 quit, 5 transition, 6 zoom, 7 pan, 8 popup. Key
 * events only record the key; dispatchKey acts on it during the next paint or while a key is held.
 * Almost all state lives in shared fields.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
{
	/**
	 * Current tab, 0 to 6. Tabs 0 and 1 use items rows 0 and 1 (tab 1 can also use row 2), and tab
	 * k above 1 uses row k + 1, which is why page + 1 appears wherever a row is looked up.
	 */
	private int page;
	private int previousPage;
	private Timer timer;
	private int themeIndex;
	private int previousThemeIndex;
	private int screenState;
	private Graphics bufferGraphics;
	/**
	 * 44 decoded icons. After loading, entry 35 is a mutable 128x18 copy of the bar image that tab
	 * icons are painted into through bufferGraphics.
	 */
	private Image[] images;
	/**
	 * Encoded bytes of the 8 backgrounds. Images are decoded from these only when needed, so at
	 * most the current and previous background exist as Image objects.
	 */
	private byte[][] themeData;
	/**
	 * 1 when moving to the previous background (key 1 or tab 0), -1 when moving to the next one.
	 * The transition drawers mirror their motion on this sign.
	 */
	private int slideDirection;
	private DiamondMIDlet midlet;
	private boolean barVisible;
	private boolean pendingBarToggle;
	private boolean slideshowRunning;
	private int lastState;
	private Image currentImage;
	private Image previousImage;
	/**
	 * Four ints per sparkle for 16 sparkles, which is the count the intro passes to drawSparkles.
	 */
	private int[] sparkleState = new int[64];
	private int stepCount;
	private int waitCounter;
	/**
	 * 3 means no slot list is open. 0, 1 and 2 index slots and are set from tabs 5, 4 and 3.
	 */
	private int selectedSlot = 3;
	/**
	 * Transition sub-state: 0 shows the bar for one frame, 1 decodes the two images, 2 animates.
	 */
	private int paintState = 0;
	/**
	 * One row per icon kind, with four image indices. items[row][1] picks the column: 1 marks the
	 * tab on screen, and 2 is set while an action or bar slide is running.
	 */
	public final static int[][] tileMap = {
		{0,1,2,0},
		{41,42,43,41},
		{3,4,5,3},
		{6,6,7,6},
		{19,20,21,19},
		{8,9,9,8},
		{10,11,11,10},
		{12,13,13,12},
		{14,15,15,14},
		{16,17,18,16},
		{22,23,24,22},
		{25,26,27,25},
		{28,29,30,28}
	};
	/**
	 * For each items row, the tileMap rows its pop-up list offers. The length is the list size
	 * used by cursor wrapping and assignSlot.
	 */
	public final static int[][] slotEntries = {
		{0x1},
		{0x2},
		{0x3},
		{0x0},
		{0xA,0xB,0x9},
		{0x4,0x9},
		{0x5,0x6,0x7,0x8},
		{0xC}
	};
	/**
	 * Three pop-up lists stored as (tileMap row, frame) pairs. Entry 0 is the icon currently
	 * shown, and frame 1 marks the cursor entry. slots[0] matches slotEntries[6], slots[1] matches
	 * [5], and slots[2] matches [4].
	 */
	private int[][] slots = {{5,1,6,0,7,0,8,0},{4,1,9,0},{10,1,11,3,9,3}};
	/**
	 * Per-row tab state. Column 0 is the tileMap row, which for tab 3 doubles as the action code
	 * 9/10/11. Column 1 is the frame, column 2 says whether the row is shown, and columns 4 and 5
	 * are the draw position inside the bar buffer.
	 */
	public int[][] items = {
		{1,0,1,0,2,2,0},
		{2,1,1,0,19,2,0},
		{3,0,0,0,19,2,0},
		{0,0,1,0,36,2,0},
		{10,0,1,0,61,2,0},
		{4,3,1,0,78,2,0},
		{5,0,1,0,95,2,0},
		{12,0,1,0,112,2,0}
	};
	/**
	 * Pairs of (transition kind, tileMap row): kind k uses slotMap[2k + 1], so kinds 0 to 3 show
	 * icon rows 5 to 8.
	 */
	public final static int[] slotMap = {0,5,1,6,2,7,3,8};
	/**
	 * Semi-transparent dark pixels, 3 x 160, used as 3-pixel shadow edges in the slide and stripe
	 * transitions.
	 */
	private int[] shadowBuffer;
	Display display;
	/**
	 * Repaint handshake: 1 idle, 0 requested, 2 painting. paint() only draws when the value is 0,
	 * and the timer only requests a repaint when it is 1.
	 */
	private int repaintState = 1;
	private int tickCount;
	private int animFrame;
	public boolean animating;
	//highlight animation
	public final static int[] palette = {0x22FF0000,0x55FF0000,0x99FF0000,0xCCFF0000};
	/**
	 * 2 * 4 - 1 = 7 frames: the flash runs up through the palette and back down once.
	 */
	public final static int paletteSteps = (palette.length << 1) - 1;
	public final static int maxPaletteIndex = palette.length - 1;
	/**
	 * 14x14 pixels for the flash square.
	 */
	int[] iconPixels = new int[196];
	private boolean transitionDone;
	//transitions
	private int transitionKind = 0;
	private int slideStep;
	/**
	 * Half-widths of the opening or closing centre gap for each slide frame. 128 at the end means
	 * fully open.
	 */
	private final static int[] slideOffsets = {0,6,14,24,40,49,59,64,128};
	public final static int slideFrames = slideOffsets.length;
	/**
	 * Horizontal offsets per scroll frame. They pass 128 to 134 and settle back on 128, so the new
	 * picture overshoots and returns.
	 */
	public final static int[] scrollOffsets = {0,4,14,29,49,74,99,114,128,
						   132,134,132,128}; 
	public final static int scrollSteps = scrollOffsets.length;
	private int scrollIndex = 1;
	/**
	 * Cells of a 4x4 grid listed as a clockwise spiral from the top-left corner inwards.
	 */
	public final static int[] wipeOrder = {0,1,2,3,7,11,
					       		15,14,13,12,8,4,5,6,10,9};
	private final static int wipeCount = wipeOrder.length;
	private int wipeIndex;
	int wipeCell;
	/**
	 * Vertical source shifts for the 11 one-pixel rows of the stripe edge.
	 */
	private final static int[] stripeOffsets = {1,3,5,7,8,10,12,14,15,20,30};
	private int stripeCount = stripeOffsets.length;
	private int stripePos;
	private int stripeLimit;
	private int stripeOffset;
	Image backBuffer;
	Graphics backGraphics;
	private static int randomSeed;
	private int frameTick;
	/**
	 * 0 starts the slideshow, 1 stops it, 2 means no change is pending.
	 */
	private int moveDirection = 2;
	/**
	 * Bar sub-state in the menu: 0 sliding in, 1 steady, 2 sliding out, 4 rebuild the bar buffer
	 * first.
	 */
	private int phase = 0x4;
	private int barY;
	//status bar
	private boolean hudVisible = true;
	private int fadeStep;
	private long lastTime;
	private long elapsedMillis;
	private Image splashImage;
	//progress bar
	private int splashProgress;
	private boolean splashActive;
	private int progressWidth;
	//overlay
	private int[] overlayBuffer = new int[13 * 128];
	private static int overlayColor = 0;
	//intro
	public final static int[] fadeDurations = {7,15,7,7,75,7,7,10000,7};
	private int introStage = 0;
	private Image introImage;
	protected int introState = 0;
	protected int introTicks;
	//zoom		
	private int zoomLevel = 10000;	
	/**
	 * Order of the four interleaved passes in drawZoom: (0,0), (0,1), (1,0), (1,1) as (x parity, y
	 * parity).
	 */
	private int[] quadOrder = {0,2,1,3};
	private int quadIndex;
	private int zoomState = 0;
	public int[] zoomSource;
	private int[] zoomTarget;
	/**
	 * Screen state the popup goes back to. 5 marks a zoom reset started by startTransition, and 7
	 * asks drawPhase to resume pan mode after the bar slide.
	 */
	private int returnState;
	//select
	private int blinkCounter;
	/**
	 * View centre in background pixels. 70,88 centres the 140x176 picture on the 128x160 screen.
	 */
	private int panX = 70,panY = 88;
	/**
	 * Upper bound for the scaled centre. At zoomLevel 10000 it is 140 - 64 - 1 = 75. It relies on
	 * zoomLevel being initialised above it.
	 */
	private int maxPanX = 1400000 / zoomLevel - 64 - 1;
	private int maxPanY = 1760000 / zoomLevel - 80 - 1;
	private int panStep = 1;
	private int keyHoldTicks;
	private int arrowY;
	private int arrowYDown;
	/**
	 * Half the screen size. Pan steps also lower these bounds to the point where a step was
	 * refused.
	 */
	private int minPanX = 64;
	private int minPanY = 80;
	private int[] iconBuffer = new int[196];
	/**
	 * Cursor inside the open slot list. -1 (set when the bar is visible) makes the first up press
	 * land on entry 0.
	 */
	int slotCursor;
	int previousCursor;
	private boolean atZoomLimit;
	/**
	 * 1 draws the background from currentImage, 0 from the zoomTarget pixel buffer once zoom has
	 * started.
	 */
	private int backgroundMode = 1;
	//popup
	private int menuCursor = 0;
	private int popupStep;
	private boolean popupOpening = true;
	/**
	 * Icon pairs for the popup's two arrows, indexed by menuCursor.
	 */
	private int[][] arrowIcons = {{38,39},{37,40}};
	private int[] popupShade;
	int popupX;
	int popupY;
	private int activeSlot;		
	/**
	 * While true, dispatchKey ignores every key. It is set for key-started transitions and cleared
	 * when the transition ends.
	 */
	private boolean actionPending;
	private boolean keyDownFlag;
	private int lastKeyCode;
	private int gameAction;
	private int releasedKey;
	/**
	 * True when no key is held. Held-key repeats in renderFrame, drawZoom and drawPanMode test it.
	 */
	private boolean keyIdle;

	/**
	 * Finds the tab on screen, switches to full screen and then loads everything. Loading shows
	 * the splash and blocks in the constructor.
	 */
	public GameCanvas(Display display, DiamondMIDlet midlet)
	{
		//find onscreen item of tab
		int index = 0;
		// When the check on row r fails, page is set to the tab of row r + 1, so the loop stops
		// with page on the first row whose column 1 is 1. With the initial table that is row 1, so
		// page is 1.
		while(items[index++][1] != 1)
			page = index - (index > 1 ? 1 : 0);
		//hide softkeys
		setFullScreenMode(true);
		barVisible = true;
		this.display = display;
		this.midlet = midlet;
		loadResources();
	}

	private void handleError(Throwable t)
	{
		System.out.println(t.toString());
		DiamondMIDlet.quit();
	}

	public final void startAnimation()
	{
		//flash the active icon
		animating = true;
	}
	
	/**
	 * Colours the 14x14 flash square over the tab given by top. For frames 0 to 6, paletteIndex is
	 * 3 - |frame % 6 - 3|, which gives 0,1,2,3,2,1,0. The square sits on the bar, or at (1,145)
	 * over the status icon when the bar is hidden.
	 */
	public final void drawFlash(Graphics g, int top)
	{
		//set color gradient
		int paletteIndex = maxPaletteIndex - Math.abs((animFrame % 
			(maxPaletteIndex << 1)) - maxPaletteIndex);
		//flash y-axis
		int y = barVisible ? barY + 2 : 145;
		//flash x-axis
		int x = barVisible ? items[top][4] : 1;
		//render flash icon
		for(int i = 0; i < iconPixels.length; i++) iconPixels[i] = palette[paletteIndex];
		//draw icon
		g.drawRGB(iconPixels,0,14,x,y,14,14,true);
		//advance frame
		if(++animFrame >= paletteSteps)
		{
			// After the 7th frame the flash ends until startAnimation sets the flag again.
			animFrame = 0;
			//stop flashing
			animating = false;
		}
	}

	/**
	 * Draws tab index into the bar buffer. Tab 1 falls back to row 2 when row 1 is not marked
	 * shown, because the slideshow swaps these two rows.
	 */
	public final void drawMenuItem(Graphics g, int index)
	{
		//get icon
		int slot = index > 1 ? index + 1 : index;
		// Column 2 equal to 1 keeps the base row. Otherwise the next row is the one shown.
		slot += ((items[slot][2] == 1) ? 0 : 1);
		//draw icon
		g.drawImage(images[tileMap[items[slot][0]][items[slot][1]]], 
			items[slot][4],items[slot][5],0);
		//refresh status icon of onscreen tab
		if(page == index)
			buildIcon(selectedSlot,Integer.MIN_VALUE);
	}
	
	/**
	 * Replaces any earlier clip with exactly this rectangle.
	 */
	public final void setClipRect(Graphics g, int x, int y, int width, 
	int height)
	{
		g.setClip(x,y,width,height);
		g.clipRect(x,y,width,height);
	}

	/**
	 * Runs a page transition in the back buffer one frame per call and copies the result to the
	 * screen. When the transition finishes it returns to the steady menu.
	 */
	public final void renderFrame(Graphics g, Graphics transitionBuffer)
	{
		switch(paintState)
		{
		case 0:
			//show transition buffer
			paintState = 1;
			if(barVisible) g.drawImage(images[35],0,142,0);
			break;
		case 1:
			//prepare transition buffer
			backgroundMode = 1;
			// After a zoom, currentImage has been released, so the previous background is decoded
			// again from its bytes.
			previousImage = currentImage == null ? 
				Image.createImage(themeData[previousThemeIndex], 0, 
					themeData[previousThemeIndex].length) : currentImage;
			currentImage = null;
			// Only one decoded background is referenced at this point, which lets the collector
			// free memory before the next one is decoded.
			System.gc();
			currentImage = Image.createImage(themeData[themeIndex], 0, 
				themeData[themeIndex].length);
			paintState = 2;
		// Falls through so the first animation frame is drawn in the same paint as the decoding.
		case 2:
			//render transition
			switch(transitionKind)
			{
			case 0:
				//scroll
				drawScroll(transitionBuffer);
				break;
			case 1:
				//slide
				drawSlide(transitionBuffer);
				break;
			case 2:
				//stripes
				drawStripes(transitionBuffer,8,1);
				break;
			case 3:
				//wipe
				drawWipe(transitionBuffer);
				break;
			}
			//render transition buffer on finished screen
			setClipRect(transitionBuffer,0,0,128,160);
			// The transition draws into the back buffer, so the clip on transitionBuffer is reset
			// before the copy here and before the next frame.
			g.drawImage(backBuffer,0,0,0);
			drawBorder(g);
			if(barVisible) g.drawImage(images[35],0,142,0);
			// Resets pan and zoom to the centre at scale 1, because the new background starts
			// unzoomed.
			if(transitionDone)
			{
				//finished transition
				actionPending = false;
				previousImage = null;
				panX = 70;
				panY = 88;
				transitionDone = false;
				paintState = 0;
				phase = 1;
				zoomLevel = 10000;
				screenState = 3;
				if(pendingBarToggle)
				{
					//apply pending bar toggle
					toggleBar(transitionBuffer);
					pendingBarToggle = false;
					keyIdle = true;
				}
				// If the key that started this transition is still held (Select, key 1 going
				// backward, or key 3 going forward), the key is dispatched again and the next
				// transition chains on at once.
				if(!keyIdle && 
					(gameAction == 8 ||
					lastKeyCode == 49 && slideDirection == 1 ||
					lastKeyCode == 51 && slideDirection == -1)) 
					dispatchKey(lastKeyCode,
						gameAction,transitionBuffer);
				else
				{
					// Tabs 0 and 2 went to frame 2 when the transition was started with Select, so
					// their normal tab frame is restored here.
					if(page == 2 || page == 0)
					{
						items[activeSlot][1] = 1;
						drawMenuItem(bufferGraphics,page);
					}
				}
			}
			break;
		}
	}

	/**
	 * Draws one slide frame. Going backward, the new picture closes in from both edges over the
	 * old one. Going forward, the old picture splits apart from the centre. Each takes 8 frames
	 * plus a final frame that only reports completion.
	 */
	public final void drawSlide(Graphics g)
	{
		if(++slideStep < slideFrames)
		{
			// Backward reads slideOffsets from index 7 down to 0 (gap 64 down to 0). Forward reads
			// from index 1 up to 8 (6 up to 128).
			int offset = slideOffsets[
				(slideDirection == 1 ? slideOffsets.length - 1 : 0) 
				- slideDirection * slideStep];
			setClipRect(g,0,0,128,160);
			if(slideDirection == 1)
			{
				g.drawImage(previousImage,64 - panX,
					80 - panY,0);
				setClipRect(g,0,0,64 - offset,160); 
				g.drawImage(currentImage,-6,-8,0);
				setClipRect(g,64 + offset,0,
					64 - offset,160); 
				g.drawImage(currentImage,-6,-8,0);
			}
			else
			{
				g.drawImage(currentImage,-6,-8,0);
				setClipRect(g,0,0,64 - offset,160); 
				g.drawImage(previousImage,64 - panX,
					80 - panY,0);
				setClipRect(g,64 + offset,0,
					64 - offset,160);
				g.drawImage(previousImage,64 - panX,
					80 - panY,0);
			}
			// Shadow edges are drawn on every frame but the last, along both sides of the gap.
			if(slideStep < slideFrames - 1)
			{
				int shadeOffset = 64 - offset;
				g.setClip(0,0,128,160);	
				g.drawRGB(shadowBuffer,0,3,Math.max(0,shadeOffset),0,3,160,true);
				g.drawRGB(shadowBuffer,0,3,Math.min(128,
					61 + offset),0,3,160,true);
			}
		}
		else
		{
			//finished slide	
			slideStep = 0;
			transitionDone = true;
		}
	}

	/**
	 * Shifts the old picture by the offset and draws the new one 128 pixels behind it. At offset
	 * 128 the new picture reaches -6, its centred position, and the offsets 132, 134, 132 make it
	 * overshoot and return.
	 */
	public final void drawScroll(Graphics g)
	{
		int offset = slideDirection * scrollOffsets[scrollIndex];
		//erase background	
		g.setColor(0);
		g.fillRect(0,0,128,160); 
		//draw background	
		g.drawImage(previousImage, offset - panX + 64,
			80 - panY,0);
		//draw scroll
		g.drawImage(currentImage, offset - slideDirection * 
			128 - 70 + 64,-8,0);
		// Twelve frames, using indices 1 to 12. The index is reset to 1 for the next scroll.
		if(++scrollIndex >= scrollSteps)
		{
			scrollIndex = 1;
			//finished scroll
			transitionDone = true;
		}
	}

	/**
	 * Reveals the new picture one 32x40 cell per frame. Forward follows the spiral from the corner
	 * inwards, and backward runs it from the centre outwards.
	 */
	public final void drawWipe(Graphics g)
	{
		if(wipeIndex < wipeCount)
		{
			//get next cell
			wipeCell = slideDirection == 1 ? 
				wipeOrder[wipeCount - (wipeIndex++) - 1] 
				: wipeOrder[wipeIndex++];
			//draw cell	
			setClipRect(g,(wipeCell % 4) * 32,
				(wipeCell / 4) * 40,32,40);
			g.drawImage(currentImage,-6,-8,0);
		}
		else
		{
			//finished wipe
			transitionDone = true;
			wipeCell = 0;
			wipeIndex = 0;
		}
	}

	/**
	 * Moves an 11-row stretched edge down (forward) or up (backward) across the screen, with the
	 * new picture on the covered side. Only variant 1 (limit 176) and step 8 are used here.
	 */
	public final void drawStripes(Graphics g, int stripeOffsetStep, int variant)
	{
		stripeLimit = variant == 0 ? 140 : 176;
		//calculate stripe position
		stripeOffset = slideDirection == -1 ? (stripePos++ * stripeOffsetStep) 
			: ((stripeLimit - ++stripePos * stripeOffsetStep));
		// Forward draws offsets 0, 8 up to 176 (23 frames). Backward draws 168 down to -16 (24
		// frames), so the edge fully leaves the screen before completion.
		if(stripeOffset <= stripeLimit && slideDirection == -1 || 
			stripeOffset >= -2 * stripeOffsetStep && 
			slideDirection == 1) 
		{
			Image image = slideDirection == -1 ? currentImage : 
				previousImage;
			// Each one-pixel row shows a picture row shifted by stripeOffsets[i], which gives the
			// edge its stretched look.
			for(int i = 0; i < stripeCount; i++)
			{
				//draw stripe
				setClipRect(g,0,stripeOffset + i,140,1);
				g.drawImage(image,64 - panX,
					80 - stripeOffsets[i] - panY,0);
			}
			//border stripes
			switch(slideDirection)
			{
			case -1:	
				setClipRect(g,0,0,
					140,stripeOffset); 
				break;
			case 1:	
				setClipRect(g,0,stripeOffset + stripeCount,
					140,176 + stripeOffset); 
				break;
			}
			//draw background
			g.drawImage(currentImage,-6,-8,0); 
			g.setClip(0,0,128,160);	
			//draw shade
			int shadeY = Math.max(0,stripeOffset + stripeCount - 1);
			if(shadeY < 160) g.drawRGB(shadowBuffer,0,128,0,shadeY,128,
				Math.min(3,160 - shadeY),true);
		}
		else
		{
			//finished transition
			transitionDone = true;
			stripePos = 0;
		}
	}

	/**
	 * Starts the 45 ms tick when the canvas becomes visible. A tick that arrives while a paint is
	 * running is counted in tickCount rather than requesting a new repaint.
	 */
	protected void showNotify()
	{
		//start repaint ticker
		if(timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run()
				{
					if(timer != null)
					{
						// Flashing the backlight for 1000 ms on every tick keeps it lit while the
						// canvas is shown.
						display.flashBacklight(0);
						display.flashBacklight(1000);
						tickCount++;
						// Only an idle canvas gets a repaint request, so requests never queue up.
						if(repaintState == 1)
						{
							tickCount = 0;
							repaintState = 0;
							repaint(0,0,128,160);
						}
					}
				}
			},1,45);
		}
		keyIdle = true;
	}

	protected void hideNotify() 
	{
		//end ticker
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Draws one frame when a repaint was requested. The key recorded by keyPressed is handled
	 * first, then the current screen state, then the status icon and the flash.
	 */
	protected synchronized void paint(Graphics g)
	{
		try
		{
			// Calls made while another frame is painting, or with no request pending, draw
			// nothing.
			if(repaintState == 0)
			{
				repaintState = 2;
				setClipRect(g,0,0,128,160);
				if(screenState == 9)
				{
					if(splashImage != null)
					{
						//render loading screen
						g.drawImage(splashImage,0,0,0);
						//display progress
						g.setColor(0xFFFF66);
						// progressWidth runs to 57, which is exactly the number of advanceProgress
						// calls in loadResources, so the bar ends at its full 104 pixels.
						g.fillRect(12,120,(progressWidth * 
							104) / 57,1);
						g.setColor(0xFFCC00);		
						g.fillRect(12,121,(progressWidth * 
							104) / 57,1);
						if(splashActive)
						{
							// Maps the fade count 0 to 7 onto 0 to 15 and repeats the nibble into
							// the alpha byte. For example, 7 gives 0xFF, fully white, and 3 gives
							// 45 / 7 = 6, alpha 0x66.
							int fade = (splashProgress * 15) / 7;
							drawOverlay(g,shadowBuffer,(fade << 24) |
								(fade << 28) | 0xFFFFFF);
						}
					}
				}
				else
				{
					// A new key press is handled once, here, before the screen is drawn, so its
					// effect shows up in the same frame.
					if(keyDownFlag) 
						dispatchKey(lastKeyCode,
							gameAction,g);
					//restore status icon area
					if(!barVisible && hudVisible) 
						if(backgroundMode == 0)
							g.drawRGB(zoomTarget,18561,
								128,1,145,14,14,true);
						else	
						{
							// When the bar is hidden the status icon area is cleaned before
							// redrawing. The pixel-buffer branch starts at offset 18561 = 145 *
							// 128 + 1, the screen point (1,145).
							setClipRect(g,1,145,
								14,14);
							g.drawImage(backBuffer,0,0,0);	
							setClipRect(g,0,0,128,160);
						}
					switch(screenState)
					{
					case 2:
						//show intro screens
						drawIntroPhase(g);
						break;
					case 3:
						//draw menu
						drawPhase(g);
						break;
					case 4:
						//quit program
						hideNotify();
						DiamondMIDlet.quit();
						return;
					case 5:
						//scroll, slide, stripes, wipe
						renderFrame(g,backGraphics);
						break;
					case 6:
						//render zoom in 4 passes
						drawZoom(g,zoomLevel);
						break;
					case 7:
						//pan mode
						drawPanMode(g);
						break;
					case 8:
						//show popup window
						drawPopupWindow(g);
						setClipRect(g,0,0,128,160);
						break;
					}
					//status bar
					updateHud(g);		
					//draw status icon
					if(!barVisible && (hudVisible || fadeStep <= 10))
						drawStatusIcon(g);
					//draw flash
					if(animating) drawFlash(g,activeSlot); 
				}
				//reset key input
				keyDownFlag = false; 
				//idle
				repaintState = 1; 
				//repaint again if ticks were missed
				if(tickCount > 0)
				{
					// Ticks that arrived during this paint trigger an immediate follow-up frame,
					// so slow frames do not lose time.
					tickCount = 0;
					repaintState = 0;
					repaint(0,0,128,160);
					return;
				}
			}
		} catch(Throwable t)
		{
			handleError(t);
		}
	}

	/**
	 * Seeds from the clock, avoiding 0, then multiplies by 125 modulo 0x2AAAAB. Taking the
	 * absolute value of the remainder keeps the result between 0 and 0x2AAAAA.
	 */
	public final static int nextRandom()
	{
		//generate random numbers
		if(randomSeed == 0)
			do
				randomSeed = (int) System.
					currentTimeMillis();
			while(randomSeed == 0);
		// A result of 0 stays in randomSeed, so the next call reseeds from the clock.
		return Math.abs(randomSeed = (randomSeed * 125)
			% 0x2AAAAB);
	}

	/**
	 * state holds four ints per sparkle (delay, life, x, y), so it needs at least 4 * count
	 * entries, and delayRange must be positive. A zeroed buffer respawns every sparkle on the
	 * first frame. A respawned sparkle waits minDelay to minDelay + delayRange - 1 frames and
	 * appears in x..x+width-1, y..y+height-1. Its life then counts down from 16 and life >> 1
	 * picks the shape: small, large, filled, large, small, then nothing. So each sparkle grows
	 * and then shrinks.
	 */
	public final static void drawSparkles(Graphics g, int[] state, int count, int x, 
	int y, int width, int height, int minDelay, int delayRange)
	{
		for(int i = 0; i < count; i++)
		{
			//four values per sparkle
			int p = i << 2;
			//decrement timer
			if(--state[p] < 0)
			{
				//decrement life
				if(--state[p + 1] < 0)
				{
					//respawn at random position
					state[p] = nextRandom() % delayRange + minDelay; 
					// Life 16, and life >> 1 then picks the shapes 7 down to 0 over the next
					// frames.
					state[p + 1] = 0x10;
					state[p + 2] = nextRandom() % width + x;
					state[p + 3] = nextRandom() % height + y;
				}
				else
				{
					//draw sparkle
					int px = state[p + 2];
					int py = state[p + 3];
					g.setColor(0xFFFFFF);
					switch(state[p + 1] >> 1)
					{
					case 1:
					case 6:
					case 7: 
						//draws small plus
						g.drawLine(px,py + 1,px + 2,py + 1);
						g.drawLine(px + 1,py,px + 1,py + 2);
						break;
					case 2:
					case 5: 
						//draws large plus
						g.drawLine(px - 1,py + 1,px + 3,py + 1);
						g.drawLine(px + 1,py - 1,px + 1,py + 3);
						break;
					case 3:
					case 4:	
						//draws large + with filled center
						g.drawLine(px - 2,py + 1,px + 4,py + 1);
						g.drawLine(px + 1,py - 2,px + 1,py + 4);
						g.fillRect(px,py,3,3);
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws the dark inner lines, the light frame and the corner pieces. While the status icon is
	 * shown, the left and bottom lines stop short of its 14x14 area at (1,145).
	 */
	public final void drawBorder(Graphics g)
	{
		//draw dark edge lines
		g.setColor(0);
		// With the icon shown, the left line ends at row 144 and the bottom line starts at x 15.
		int verticalOffset = hudVisible ? 145 : 160;
		int horizontalOffset = hudVisible ? 15 : 0;
		g.drawLine(1,10,1,verticalOffset - 1);
		g.drawLine(126,0,126,160);
		g.drawLine(2,1,126,1);
		g.drawLine(horizontalOffset,158,128,158);
		g.setColor(0xB7BFFF);
		g.drawRect(0,0,127,159);
		//draw corners
		g.drawImage(images[31],1,1,0); 
		g.drawImage(images[34],1,1,0); 
		g.drawImage(images[32],117,1,0); 
		g.drawImage(images[34],126,1,0); 
		if(!hudVisible)
		{
			g.drawImage(images[31],1,158,0); 
			g.drawImage(images[33],1,149,0); 
		}
		g.drawImage(images[32],117,158,0); 
		g.drawImage(images[33],126,149,0); 
	}

	/**
	 * Swaps which row represents tab 1. 0 shows row 2 as the tab on screen, 1 shows row 1 again.
	 * Either way any pending move is cleared.
	 */
	public final void applyMoveState(int n) {
		switch(n)	{
			case 0:
				items[2][1] = 1;
				items[2][2] = 1;
				items[1][2] = 0;
				break;
			case 1:
				items[1][1] = 1;
				items[2][2] = 0;
				items[1][2] = 1;
				break;
		}
		moveDirection = 2;
		stepCount = 0;
	}

	/**
	 * Draws the menu screen and advances the bar animation. This is also where the slideshow and
	 * the deferred start or stop of the slideshow run.
	 */
	public final void drawPhase(Graphics g)
	{
		//draw menu background
		g.drawImage(backBuffer,0,0,0);
		//draw border
		drawBorder(g);
		//menu transition
		switch(phase)
		{
		// Slide-in frames place the bar at 160 - 18t/5 for t = 1 to 5, which is 157, 153, 150,
		// 146, 142.
		case 0:
			//slide feedback bar in
			break;
		case 1:
			//feedback
			if(barVisible)
			{
				//draw feedback bar
				g.drawImage(images[35],0,142,0);
				if(selectedSlot != 3) 
					drawSlotIcons(g, selectedSlot);
			}
			if(moveDirection != 2)
			{
				// Tab 1's start or stop animation shows frame 2 on the target row for four frames
				// before the rows swap.
				int index = moveDirection == 0 ? 1 : 2;
				if(stepCount++ >= 4)
				{
					slideshowRunning = (moveDirection == 0);
					applyMoveState(moveDirection);
				}
				else
				{
					items[index][1] = 2;
				}
				drawMenuItem(bufferGraphics,page);
				return;
			}
			else
			{
				if(slideshowRunning)
				{
					// While the slideshow runs, the menu moves to the next theme every 40 frames.
					// Select sets waitCounter to 40 so the first move is immediate.
					if(++waitCounter >= 40)
					{
						previousThemeIndex = themeIndex;
						screenState = 5;
						// Themes wrap after 8, so 7 moves on to 0.
						themeIndex = (themeIndex + 1) % 8;
						slideDirection = -1;
						waitCounter = 0;
					}
				}
			}
			return;
		case 2:
			//slide feedback bar out
			items[7][1] = 2;
			drawMenuItem(bufferGraphics,6);
			// Slide-out mirrors slide-in: 18(5 - t)/5 gives 146, 149, 153, 156, 160.
			g.drawImage(images[35],0,barY = 160 - 
				((18 * (5 - (++frameTick))) / 5), 0);
			if(frameTick >= 5)
			{
				items[7][1] = page == 6 ? 1 : 0;
				//show status icon
				buildIcon(selectedSlot,Integer.MIN_VALUE);
				frameTick = 0;
				//return from settings
				if(returnState == 7)
				{
					//resume setting mode
					updateLimits();
					screenState = 7;
					returnState = 0;
				}
				phase = 1; 
			}
			return;
		// Repaints all seven tabs into the bar buffer, then breaks out to draw the first slide-in
		// frame.
		case 4:
			//load feedback buffer
			for(int i = 0; i < 7; i++) drawMenuItem(bufferGraphics,i);
			phase = 0;
			break;
		default:
			return;
		}
		//draw feedback bar
		g.drawImage(images[35],0,barY = 160 - 
			((18 * ++frameTick) / 5),0);
		if(frameTick >= 5)
		{
			//return from settings
			frameTick = 0;
			if(returnState == 7)
			{
				//resume setting mode
				updateLimits();
				screenState = 7;
				returnState = 0;
			}
			//display onscreen tab
			items[7][1] = page == 6 ? 1 : 0;	
			drawMenuItem(bufferGraphics,6);
			//set render state
			phase = 1;
		}
	}

	/**
	 * Enters the menu at scale 1 with the bar buffer rebuilt and slid in.
	 */
	public final void resetState()
	{
		zoomLevel = 10000;
		phase = 4;
		screenState = 3;
		frameTick = 0;
	}

	public void updateElapsed(long now)
	{
		//count
		elapsedMillis += (now - lastTime);
		lastTime = now;
	}

	/**
	 * The status icon counts as visible exactly while the bar is hidden.
	 */
	public final void resetTimer()
	{
		//reset timer
		elapsedMillis = 0;
		fadeStep = 0;
		hudVisible = !barVisible;
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Keeps the status icon visible while keys are used. After 5000 ms without keys and with the
	 * bar hidden, it fades out.
	 */
	public void updateHud(Graphics g)
	{
		if(keyDownFlag || !keyIdle)
		{
			if((keyIdle || !hudVisible) && !barVisible)
			{
				//update status icon
				buildIcon(selectedSlot,Integer.MIN_VALUE); 
			}
			//reset timer
			resetTimer();
		}
		if(!barVisible)
		{
			updateElapsed(System.currentTimeMillis());
			if(elapsedMillis > 5000)
			{
				//fade status icon out
				hudVisible = false;
				if(fadeStep <= 10)
				{
					// The alpha nibble runs 8,7,6,5,4,4,3,2,1,0,0 over 11 frames.
					// Integer.MIN_VALUE elsewhere sets the same alpha 0x80 as step 0.
					buildIcon(selectedSlot,(((10 - fadeStep++) * 
						8) / 10) << 28);
				}
			}
		}
	}

	/**
	 * Reads resource "/g" in order: splash, 8 backgrounds, then 44 icons. Each block is preceded
	 * by a signed 16-bit length. Between blocks the progress bar advances, and the splash fades in
	 * at the start and out at the end. Any failure ends the program through handleError.
	 */
	public final void loadResources()
	{
		screenState = 9;
		//load loading screen image
		DataInputStream in = new DataInputStream(getClass()
			.getResourceAsStream("/g")); 
		try 
		{
			// The splash must be decoded and the canvas made current before the fade loop, because
			// that loop paints synchronously.
			byte[] imageBytes = new byte[in.readShort()];
			in.readFully(imageBytes);
			splashImage = Image.createImage(imageBytes,0,imageBytes.length); 
			imageBytes = null;
			display.setCurrent(this);
			//fade in
			splashActive = true;
			splashProgress = 8; 
			// The body runs with splashProgress 7 down to 1, so the white overlay thins out and
			// the splash fades in.
			while(splashProgress-- > 1) 
			{
				Thread.sleep(55); 
				repaintState = 0;
				repaint(0,0,128,160);
				serviceRepaints();
				Thread.yield();
			}
			splashActive = false;
			advanceProgress();
			//prepare backBuffer
			backBuffer = Image.createImage(128,160);
			backGraphics = backBuffer.getGraphics();
			// 24640 = 140 * 176 for a whole background, and 20480 = 128 * 160 for one screen.
			zoomSource = new int[24640];  
			zoomTarget = new int[20480];
			advanceProgress();
			//popup shade
			popupShade = new int[2450];
			for(int i = popupShade.length; --i >= 0;)
				popupShade[i] = 0x99111177;
			advanceProgress();
			int max = Math.max(128,160);
			shadowBuffer = new int[3 * max];
			for(int i = 0; i < 3 * max; i++) 
				shadowBuffer[i] = 0x77222222;
			themeData = new byte[8][];
			for(int i = 0; i < 8; i++)
			{
				themeData[i] = new byte[in.readShort()];
				in.readFully(themeData[i]);
				advanceProgress();
			}
			//load background	
			currentImage = Image.createImage(themeData[themeIndex],
				0,themeData[themeIndex].length);
			//load icons
			images = new Image[44];
			for(int i = 0; i < 44; i++)
			{
				imageBytes = new byte[in.readShort()];
				in.readFully(imageBytes);
				images[i] = Image.createImage(imageBytes,0,
					imageBytes.length);
				imageBytes = null;
				advanceProgress();
			}
			// Copies the bar image into a mutable 128x18 image so that tab icons can be painted
			// onto it later.
			Image menuBuffer = Image.createImage(128,18);
			bufferGraphics = menuBuffer.getGraphics();
			bufferGraphics.drawImage(images[35],0,0,0);
			images[35] = menuBuffer;
			advanceProgress();
			//close inputStream 
			in.close();
			in = null;
			//initialize backbuffer
			backGraphics.drawImage(currentImage,-panX + 64,
				-panY + 80,0);
			advanceProgress();
			//fade out
			splashActive = true;
			splashProgress = 0;
			// The body runs with 1 to 7, so the overlay thickens to white before the intro starts.
			while(splashProgress++ < 7) 
			{
				Thread.sleep(55); 
				repaintState = 0;
				repaint(0,0,128,160);
				serviceRepaints();
				Thread.yield();
			}
			//start engine
			splashActive = false;
			splashImage = null;
			screenState = 2;
			showNotify();
		} catch(Throwable t) 
		{
			handleError(t);
		}		
	}

	/**
	 * Advances the loading bar one step, up to 57, and paints immediately if no frame is in
	 * progress.
	 */
	public void advanceProgress() {
		progressWidth += progressWidth < 57 ? 1 : 0 ;
		if(repaintState == 1)
		{
			repaintState = 0;
			repaint(0,0,128,160);
			serviceRepaints();
		}
	}

	/**
	 * Fills the screen with the tint in 13-row bands, drawing bands from y 0 onwards until one
	 * starts below the bottom edge.
	 */
	private void drawOverlay(Graphics g, int[] pixels, int tint) {
		int i = 0;
		do {
			fillOverlay(g, overlayBuffer, 0, i * 13,
				128, 13, tint);
		} while (i++ * 13 < 160);
	}

	/**
	 * Refills the shared band only when the tint changes, because a fade changes the tint from
	 * frame to frame.
	 */
	private static void fillOverlay(Graphics g, int[] pixels,
	int x, int y, int w, int h, int tint) {
		if (overlayColor != tint) { // cache
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = tint;
			overlayColor = tint;
		}
		if ((w | h) > 0) g.drawRGB(pixels, 0, w, x, y, w, h, true);
	}

	/**
	 * Draws the current intro image centred on white with the fade overlay. It advances the intro
	 * state after the duration for that state has passed.
	 */
	private final void drawIntroFade(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,128,160);
		if(introImage != null)
			g.drawImage(introImage,
				(128 - introImage.getWidth()) >> 1,
				(160 - introImage.getHeight()) >> 1,0);
		// Picks the duration for this stage and state, for example stage 1 holding (state 2) gives
		// index 4, which is 75 frames.
		int fade = fadeDurations[(introStage * 3) + introState - 1];
		if(introState == 1 || introState == 3)
		{
			// Fading in starts fully white and clears, and fading out does the opposite. Both use
			// the same 0 to 15 alpha nibble as the splash.
			int opacity = ((introState == 3 ? introTicks : fade - introTicks) * 15) / fade;
			drawOverlay(g,shadowBuffer,(opacity << 24) | (opacity << 28) | 0xFFFFFF);
		}
		// The test is made before the increment, so a duration of 7 lasts 8 frames.
		if(introTicks++ >= fade)
		{
			// State 1 goes to 2 and 3 goes to 4 (finished). Otherwise, from the hold state, it
			// goes to 3.
			introState = introState == 1 ? 2 : introState == 3 ? 4 : 3;
			introTicks = 0;
		}	
	}

	/**
	 * Steps through the intro screens. Stage 0 leads to stage 1, and the end of stage 1 or 2 opens
	 * the menu. Any key press jumps to the end of stage 1.
	 */
	public final void drawIntroPhase(Graphics g)
	{
		switch(introState)
		{
		case 0:
			//load intro image
			DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream("/s"));
			try 
			{
				// Each image block in "/s" starts with its length, so earlier stages are skipped
				// by reading and skipping their lengths.
				for(int i = 0; i < introStage; i++)
					 in.skip(in.readShort());
				byte[] imageBytes = new byte[in.readShort()];
				in.readFully(imageBytes);
				in.close();
				in = null;
				introImage = Image.createImage(imageBytes,0,imageBytes.length); 
				imageBytes = null;
			} catch(Exception e) 
			{
				handleError(e);
			}
			// Falls through so the first fade frame is drawn in the same paint as the load.
			introState = 1;
		case 1:
		case 2:
		case 3:
			drawIntroFade(g);
			// Sparkles appear only while the second screen is holding.
			if(introStage == 1 && introState == 2) drawSparkles(g,sparkleState,16,0,0,128,160,1,15);
			break;
		case 4:
			introImage = null;
			introState = 0;
			lastState = 0;
			switch(introStage)
			{
			case 0:
				introStage = 1;
				break;
			case 1:
			case 2:
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,128,160);
				introStage = 0;
				//show menu
				resetState();
				break;
			}
			break;
		}
		// A key press marks stage 1 as finished, so the next frame goes straight to the menu.
		if(keyDownFlag)
		{
			introStage = 1;
			introState = 4;
		}
	}

	/**
	 * Renders the background at the given scale into the back buffer in four interleaved passes,
	 * one per frame. At the end it returns to the menu, hands over to a pending page transition,
	 * or restarts the passes in pan mode.
	 */
	public final void drawZoom(Graphics g, int level)
	{
		switch(zoomState)
		{
		// The first zoom copies the whole background and the visible area into pixel buffers and
		// releases the Image. From then on the background is drawn from zoomTarget.
		case 0:
			//initialize backbuffer
			if(backgroundMode != 0) 
			{
				//prepare image for zoom
				previousImage = null;
				//load whole background
				currentImage.getRGB(zoomSource,0,140,
					0,0,140,176);
				//load visible area
				currentImage.getRGB(zoomTarget,0,128,
					panX - minPanX,
					panY - minPanY,
					128,160);
				currentImage = null;
				backgroundMode = 0;
			}
			//initialize zoom
			zoomState = 1;
		case 1:
			//zoom transition backbuffer
			if(quadIndex < 4)
			{
				// Each pass fills every second pixel of every second row, so after 4 frames every
				// screen pixel has been resampled.
				int index = quadOrder[(quadIndex++) % 4];
				int skipX = index % 2;
				int skipY = index / 2;
				// Top-left source corner. At scale 10000 and the centre 70,88, this gives 70 - 64
				// = 6 and 88 - 80 = 8, the same spot where the Image is drawn at -6,-8.
				int xOffset = panX - ((128 * level / 10000) >> 1);
				int yOffset = panY - ((160 * level / 10000) >> 1);
				try
				{
					// Fixed point with 8 fractional bits. At 9000 the step is 230, so x = 127
					// reads source column xOffset + 114.
					int step = (level << 8) / 10000;
					for(int y = skipY; y < 160; y += 2)
					{
						int srcY = (yOffset + (level * y / 
							10000)) * 140;
						int dstY = y * 128;
						for(int x = skipX; x < 128; x += 2)
							zoomTarget[dstY + x] = 
								zoomSource[xOffset + 
								((step * x) >> 8) + srcY] | 0xFF000000;
					}
				} catch(Exception e) {}
				// Copies the finished screen buffer into the back buffer and redraws the border
				// over it.
				blitBackground(backGraphics, 0, 128, 0, 0, 128, 160);
				g.drawImage(backBuffer, 0, 0, 0);
				if(barVisible) g.drawImage(images[35],0,142,0);
			}
			else if(screenState == 7 || quadIndex >= 4)
			{
				// Holding Select on tab 3 repeats the zoom action once all four passes are done.
				if(!keyIdle && gameAction == 8 && 
					page == 3 && !actionPending)
				{	
					quadIndex = 0;
					//display again
					dispatchKey(lastKeyCode,gameAction,g);
				}
				else
				{
					if(screenState != 7)
					{
						// returnState 5 means startTransition started this zoom reset. The page
						// transition continues from here, or the menu on page 1.
						if(returnState == 5)
						{
							screenState = (page != 1 || 
								actionPending) ? 
								5 : 3;	
							stepCount = 4;
							returnState = 3;
							phase = 1;
							resetZoom();
						}
						else screenState = 3; 
						zoomState = 0;
					}
					// In pan mode the passes restart right away, so the view keeps being
					// re-rendered as the centre moves.
					quadIndex = 0;
					if(page == 3)
					{
						//onscreen tab
						items[activeSlot][1] = 1;
						drawMenuItem(bufferGraphics,page); 
					}
				}
			}
			break;
		}
	}

	/**
	 * Back to scale 1, centred, with the zoom limit cleared and the next drawZoom initialising
	 * again.
	 */
	public final void resetZoom()
	{
		//reset position
		atZoomLimit = false;
		zoomState = 0;
		zoomLevel = 10000;
		panX = 70;
		panY = 88; 
		clampPan();
	}

	/**
	 * Shows or hides the bar according to the current state. In the menu it starts a slide, during
	 * a transition it is deferred, and in pan mode it leaves panning and resumes after the slide.
	 * It then updates the status icon.
	 */
	public final void toggleBar(Graphics g)
	{
		switch(screenState)
		{
		case 3:
			//toggle feedback bar
			if(phase == 1)
			{
				phase = barVisible ? 2 : 0;
				barVisible = !barVisible;
				hudVisible = false;
				if(selectedSlot != 3)
				{
					// 0x102 = 2 * 128 + 2, the screen point (2,2). The open slot list is painted
					// over and then closed.
					blitBackground(g,0x102,128,2,2,124,140);
					clearSlot(slotCursor);
				}
			}
			break;
		case 5:
			//toggle the bar after the transition
			pendingBarToggle = true;
			break;
		case 7:
			//exit pan mode
			clearPanArrows(g);
			blinkCounter = 10;
			pendingBarToggle = false;
			// drawPhase sees returnState 7 after the slide and puts the canvas back into pan mode.
			returnState = 7;
			screenState = 3;
			phase = barVisible ? 2 : 0;
			barVisible = !barVisible;
			break;
		}
		// While the bar is visible, tab 6 shows frame 2. A hidden bar restarts the 5-second status
		// icon timer.
		if(barVisible)	{
			hudVisible = false;
			items[7][1] = 2;
		} else {
			resetTimer();
			if(screenState != 5)
			{
				buildIcon(selectedSlot,Integer.MIN_VALUE);
			}
		}
	}

	/**
	 * Paints the background back over the four pan arrows. Their rows depend on whether the bar is
	 * visible.
	 */
	public final void clearPanArrows(Graphics g)
	{
		int y1 = barVisible ? 71 : 80;
		int y2 = barVisible ? 133 : 151;
		//restore background under the arrows
		blitBackground(g,y1 * 128 + 2,128,2,y1,7,8);
		// The right arrow sits at x = 128 - 2 - 7 = 119, on the arrow row.
		blitBackground(g,y1 * 128 + 128 - 2 - 7,128,119,y1,7,8);
		blitBackground(g,y2 * 128 + 60,128,60,
			y2,7,7);
		// 316 = 2 * 128 + 60, the up arrow at (60,2).
		blitBackground(g,316,128,60,
			2,7,8);
	}

	/**
	 * Re-renders the zoomed view and blinks arrows towards the directions that still have room.
	 * While a direction key is held it repeats the move with growing speed.
	 */
	public final void drawPanMode(Graphics g)
	{
		//get current position
		int currentX = ((panX * 10000 << 8) / zoomLevel) >> 8;
		int currentY = ((panY * 10000 << 8) / zoomLevel) >> 8; 
		//redraw backbuffer using new settings
		drawZoom(g,zoomLevel); 
		//arrow animation
		arrowY = barVisible ? 71 : 80;
		arrowYDown = barVisible ? 133 : 151;
		// Eight frames on, eight off.
		if((blinkCounter++ & 0xF) < 8) 
		{
			//right 
			if(currentX < maxPanX)
				g.drawImage(images[36],119,arrowY,0);
			//up 
			if(currentY > minPanY)
				g.drawRegion(images[36],0,0,7,7,6,60,2,0);
			//left 
			if(currentX > minPanX)
				g.drawRegion(images[36],0,0,7,7,3,2,arrowY,0);
			//down 
			if(currentY < maxPanY)
				g.drawRegion(images[36],0,0,7,7,5,60,arrowYDown,0);
		}
		//repeat held direction key
		if(!keyIdle && (gameAction == 2 || gameAction == 5 || 
			gameAction == 1 || gameAction == 6))
		{
			// The step grows from 2 by one every third frame held, up to 6. For example, 7 frames
			// held gives 7 / 3 + 2 = 4.
			panStep = Math.min(Math.abs((keyHoldTicks++) / 3) 
				+ 2,6); 
			dispatchKey(lastKeyCode,gameAction,g);
		}
	}

	/**
	 * The extent of the background in scaled units shrinks as zoomLevel grows. At 9000, maxPanX =
	 * 155 - 65 = 90.
	 */
	private final void updateLimits()
	{
		//update clamp limits
		maxPanX = 1400000 / zoomLevel - 64 - 1; 
		maxPanY = 1760000 / zoomLevel - 80 - 1;
		minPanX = 64;
		minPanY = 80;
	}
	
	/**
	 * Fills iconBuffer with the status icon at the given alpha. That is the on-screen tab's icon,
	 * or, while a slot list is open, the list entry under the cursor of slot list i.
	 */
	public final void buildIcon(int i, int opacity)
	{
		int index = page;
		//find icon
		if(index > 1) index++;
		index += ((items[index][2] == 1) ? 0 : 1);
		//find source frame
		((selectedSlot == 3) 
			//icon
			? images[tileMap[items[index][0]][items[index][1]]] : 
			//frame
			images[tileMap[slots[i][slotCursor << 1]]
			[slots[i][(slotCursor << 1) + 1]]]).getRGB(iconBuffer,
			0,14,0,0,14,14);
		// Keeps the colour and replaces the alpha byte, so opacity must hold only the top byte.
		for(int j = 0; j < iconBuffer.length; j++) iconBuffer[j] = (iconBuffer[j] 
			& 0xFFFFFF) | opacity;
	}

	/**
	 * Draws the border first so the shortened border lines leave a clean area for the icon.
	 */
	public final void drawStatusIcon(Graphics g)
	{
		if(!barVisible) 
		{
			drawBorder(g);
			g.drawRGB(iconBuffer,0,14,1,145,14,14,true);
		}
	}

	/**
	 * Left moves to the previous tab and any other action to the next, wrapping over 7 tabs. For
	 * example, left from tab 0 gives (7 - 1) % 7 = 6. The on-screen frame moves to the new tab's
	 * row.
	 */
	public final void advancePage(Graphics g)
	{
		previousPage = page;
		//page offset
		int offset = 0;
		if(page > 1) offset = 1; 
		//deactivate onscreen tab
		items[previousPage + offset][1] = 0;	
		//move to neighbouring page
		page = gameAction == 2 ? 
			(7 + (page - 1)) % 7 : (page + 1) % 7;
		offset = 0; if(page > 1) offset = 1;
		//activate onscreen tab
		items[page + offset][1] = 1;
		//redraw previous and current icons
		drawMenuItem(bufferGraphics,previousPage);
		drawMenuItem(bufferGraphics,page);
	}

	/**
	 * Stacks the list upwards from the item, 14 pixels per entry. slotEntries[activeSlot] gives
	 * the count.
	 */
	public final void drawSlotIcons(Graphics g, int index)
	{
		//draw menu stack
		for(int i = 0; i < slotEntries[activeSlot].length; i++)
			g.drawImage(images[tileMap[
				slots[index][i << 1]][slots[index]
				[(i << 1) + 1]]],
				items[activeSlot][4],
				142 - 14 * i + 
				items[activeSlot][5], 0);
	}

	/**
	 * page is a page number and is shifted to its items row as elsewhere. The chosen entry moves
	 * to the front and is marked shown. The other positions are then refilled in slotEntries order
	 * from the back: choosing 7 from {5, 6, 7, 8} gives 7, 5, 6, 8. The chosen value must occur
	 * exactly once in slotEntries[page], so that exactly positions 1 to top - 1 are refilled.
	 */
	public final void assignSlot(int i, int index, int page)
	{
		//set icon and frame
		if(page > 1) page++;
		// Counts how many entries of this row's list are rebuilt.
		int top = slotEntries[page].length;
		// The chosen icon becomes both the tab's icon and list entry 0.
		items[page][0] = slots[i][0] = slots[i][index << 1];
		items[page][1] = slots[i][1] = 1;
		//shift remaining entries
		int found = top - 1;
		// Writes every other value from the back, skipping the chosen one, so the list keeps its
		// relative order behind the front entry.
		for(int j = top - 1; j >= 0; j--)
		{
			if(slots[i][0] != slotEntries[page][j])
			{
				slots[i][found << 1] = slotEntries[page][j];
				slots[i][((found--) << 1) + 1] = 0;
			}
		}
	}

	/**
	 * Moves the cursor with wrapping over the list. Up goes forward and any other action goes
	 * back. It updates the frames of the two entries and the status icon when the bar is hidden.
	 */
	public final void moveSlotCursor(int slot)
	{
		int length = slotEntries[activeSlot].length;
		//move cursor
		previousCursor = slotCursor >= 0 ? slotCursor : 0;
		// From -1, up gives 0 and down gives length - 2. For example, 1 in a list of 3.
		slotCursor = gameAction == 1 ? (slotCursor + 1) 
			% length : (slotCursor + length - 1) % length;
		//toggle presence
		slots[slot][2 * previousCursor + 1] = 0;
		slots[slot][2 * slotCursor + 1] = 1;
		if(slotCursor != previousCursor && !barVisible) 
		{
			buildIcon(slot,Integer.MIN_VALUE);
		}
	}

	/**
	 * Pulls the centre back inside the scaled bounds. At 9000 with panX 50, the scaled x is 55,
	 * which is at most 64, so panX becomes 64 * 9000 / 10000 = 57. Scales above 10000 snap the
	 * centre to 70,88.
	 */
	public final void clampPan()
	{
		int currentX = (panX * 10000) / zoomLevel;
		int currentY = (panY * 10000) / zoomLevel; 
		//clamp position
		if(currentX <= 64)
			panX = (zoomLevel <= 10000) ? 
				((64 * zoomLevel) / 10000) : 70;
		else if(currentX >= maxPanX) 
			panX = (zoomLevel <= 10000) ? 
				((maxPanX * zoomLevel) / 10000) : 70;
		if(currentY <= 80)
			panY = (zoomLevel <= 10000) ? 
				((80 * zoomLevel) / 10000) : 88;
		else if(currentY > maxPanY)	
			panY = (zoomLevel <= 10000) ? 
				((maxPanY * zoomLevel) / 10000) : 88;  
	}

	/**
	 * Performs zoom action 9 (reset to 10000), 10 (lower zoomLevel) or 11 (raise it). It then
	 * refreshes the pan bounds and redraws tab 4. fromKey false means the action came through the
	 * menu, so the tab shows frame 2. A refused action flashes the tab instead.
	 */
	public final void handleAction(int offset, int action, Graphics g, 
	boolean fromKey)
	{
		// Every zoom action restarts the four-pass render.
		quadIndex = 0;
		switch(action)
		{
		// Resetting is also forced when returnState is 5, so a page transition always goes through
		// a zoom reset.
		case 9:
			//reset zoom level
			if(zoomLevel != 10000 || 
				returnState == 5) 
			{
				//enter zoom
				atZoomLimit = false;
				screenState = 6;
				zoomLevel = 10000;
				if(!fromKey) items[offset][1] = 2; 
			}
			else startAnimation();
			break;
		case 10:
			//zoom out
			atZoomLimit = false;
			if(zoomLevel > 1000)
			{
				if(!fromKey)
				{
					// Choosing this through the menu also resets the zoom list and layout list
					// frames so that entry 0 is marked.
					slots[2][3] = slots[2][5] = items[5][1] = 0;
					slots[1][1] = 1;
					items[offset][1] = 2; 
				}
				screenState = 6;
				// Above 10000 the scale drops straight back to 10000, otherwise by 1000. For
				// example, 10936 becomes 10000 and 10000 becomes 9000.
				zoomLevel -= zoomLevel > 10000 ? zoomLevel - 10000 : 
					1000;
			}
			else
			{
				if(!fromKey) startAnimation();
			}
			break;
		case 11:
			//zoom in
			if(!atZoomLimit)
			{
				zoomLevel += zoomLevel < 10000 ? 1000 : 3000;
				// Any step above 10000 reaches the size where the sampled area no longer exceeds
				// the screen.
				if(1400000 / zoomLevel <= 128 || 1760000 / zoomLevel <= 160) 
				{
					// 10936 samples 128 * 10936 / 10000 = 139 by 174 source pixels, which fits
					// inside the 140x176 picture.
					zoomLevel = 10936;
					atZoomLimit = true;
				}
				screenState = 6;
				if(!fromKey) items[offset][1] = 2; 
			}
			else
			{
				if(!fromKey) startAnimation();
			}
			break;
		}
		//update limits
		updateLimits();
		// Resetting and enlarging can leave the centre outside the new bounds.
		if(action == 9 || action == 11)
			clampPan();
		if(returnState != 5)
			drawMenuItem(bufferGraphics,4);
	}

	/**
	 * Closes the open slot list. The cursor entry loses its mark and entry 0 is marked again.
	 */
	public final void clearSlot(int slot)
	{
		//update key
		slots[selectedSlot][(slot << 1) + 1] = 0;
		//show icon
		slots[selectedSlot][1] = 1;
		//clear cursor
		selectedSlot = 3;
		slotCursor = 0;
	}

	/**
	 * Redraws the background and border. Mode 0 copies the given rectangle from zoomTarget, while
	 * mode 1 draws the whole picture, limited only by the current clip.
	 */
	public final void blitBackground(Graphics g, int srcOffset, int srcScanlen, 
	int dstX, int dstY, int copyWidth, int copyHeight)
	{
		//restore background
		switch(backgroundMode)
		{
		case 0:
			g.drawRGB(zoomTarget,srcOffset,srcScanlen,dstX,dstY,
				copyWidth,copyHeight,true);
			break;
		case 1:
			// srcOffset, scanlen and the rectangle only apply to the pixel-buffer mode.
			g.drawImage(currentImage,64 - panX,80 - panY,0);
			break;
		}
		//draw border
		drawBorder(g);
	}

	/**
	 * Draws the popup's two choices. menuCursor 0 uses icons 38 and 39, and 1 uses icons 37 and
	 * 40.
	 */
	public final void drawNavArrows(Graphics g)
	{
		//get arrow offset
		int offset = 41;
		int offsetY = 71;
		//draw right and left arrows
		g.drawImage(images[arrowIcons[menuCursor][0]], 
			offset, offsetY, 0);
		// The second arrow is mirrored to x = 128 - 41 - 17 + 1 = 71.
		g.drawImage(images[arrowIcons[menuCursor][1]], 
			128 - offset - 17 + 1, 
			offsetY, 0);
	}

	/**
	 * Draws the popup at popupX/popupY with a two-line drop shadow, shaded fill and light border.
	 * The clip is left at the popup rectangle, which drawPopupWindow's caller resets.
	 */
	private void drawPopup(Graphics g, int popupWidth, 
								int popupHeight)
	{
		g.setColor(0x202020);
		//shadow offset
		g.drawRect(popupX + 2, 
			popupY + 2, 
			popupWidth - 1, 
			popupHeight - 1);
		g.drawRect(popupX + 1, 
			popupY + 1, 
			popupWidth - 1, 
			popupHeight - 1);
		//copy shade from buffer
		g.setClip(popupX, 
			popupY, 
			popupWidth, 
			popupHeight);
		// Scanline 70 matches popupShade's 70x35 shape, and the drawn size never exceeds it.
		g.drawRGB(popupShade, 0, 70, 
			popupX, 
			popupY, 
			Math.max(0, popupWidth - 1), 
			Math.max(0, popupHeight - 1), 
			true);
		//draw border
		g.setColor(0xB7BFFF);
		g.drawRect(popupX, 
			popupY, 
			popupWidth - 1, 
			popupHeight - 1);	
		//draw cursor
		drawNavArrows(g);
	}
	
	/**
	 * Grows the popup centred over 5 frames, holds it, and shrinks it after the close choice. At
	 * step t the size is 14t by 7t, so the full popup is 70x35 at (29,62).
	 */
	public final void drawPopupWindow(Graphics g)
	{
		//draw background image
		g.drawImage(backBuffer,0,0,0);
		//draw border
		drawBorder(g);
		if(barVisible) //draw feedback bar
			g.drawImage(images[35],0,142,0);
		//grow or shrink popup
		if((popupOpening && popupStep < 5) || (!popupOpening && popupStep > 0))
		{
			// Shrinking decrements first, so closing from step 5 draws widths 56, 42, 28, 14 and
			// 0.
			int width = popupOpening ? ((70 * ++popupStep) / 5) : 
				((70 * --popupStep) / 5);
			int height = (35 * popupStep) / 5;
			popupX = (128 - width) >> 1;
			popupY = (160 - height) >> 1; 
			drawPopup(g, width, height);
		}
		else if(popupOpening) drawPopup(g, 70, 35);
		else
		{
			//close popup
			screenState = returnState == 5 ? 6 : returnState;
			// Returns to the state the popup was opened from (the zoom reset, for returnState 5,
			// which then hands over to the page transition), and settles a bar that was caught
			// mid-slide.
			returnState = returnState == 5 ? 5 : 3;
			if(phase == 0 || phase == 2)
			{	
				phase = 1;
				items[7][1] = page == 6 ? 1 : 0;	
				drawMenuItem(bufferGraphics,6);
			}
			frameTick = 0;
			popupStep = 0;
			popupOpening = true;
		}
	}

	/**
	 * Starts a transition to the previous background (page 0) or the next one. A zoomed view is
	 * first reset through handleAction with returnState 5, and drawZoom then hands over to state
	 * 5.
	 */
	public final void startTransition(int page, int index, Graphics g, boolean fromKey)
	{
		//start page transition
		pendingBarToggle = false;
		// The pan reset here goes ahead of handleAction so that clampPan starts from the centre.
		if(backgroundMode == 0)
		{
			panX = 70;
			panY = 88;
			//exit zoom first
			screenState = 6;
			returnState = 5;
			handleAction(index,9,g,fromKey);
		}
		else screenState = 5;
		//load carousel image
		previousThemeIndex = themeIndex;
		// Backward from theme 0 gives (0 + 7) % 8 = 7.
		slideDirection = page == 0 ? 1 : -1;
		themeIndex = page == 0 ? ((themeIndex + 7) % 8) : (themeIndex + 1) 
			% 8;	
	}
	
	/**
	 * Acts on one key in the current state. keyCode handles the right soft key, #, 1, 3, 7 and 9.
	 * Other keys go by the Canvas game action: 1 up, 2 left, 5 right, 6 down, 8 fire.
	 */
	public final void dispatchKey(int keyCode, int gameAction, 
	Graphics g)
	{
		// A key-started transition blocks all input until it finishes.
		if(!actionPending)
		{
			//sync onscreen icon for offset
			activeSlot = page < 2 ? page : page + 1;
			switch(keyCode)
			{
			// The right soft key closes an open slot list, otherwise opens the popup. Inside a
			// fully open popup, it moves the cursor to the quit choice and on a second press
			// quits.
			case -7:
				//ignore while the feedback bar is sliding
				if(screenState == 3 && (phase == 0 || phase == 2))
					break;
				if(screenState != 8 && screenState != 9 && 
					screenState != 2)
				{
					if(selectedSlot != 3)
					{
						//revert background
						clearSlot(slotCursor);
						blitBackground(g,0,128,0,0,128,160);
						break;
					}
					//open popup, keeping returnState 5 of a zoom reset that startTransition started
					returnState = returnState == 5 ? 5 : screenState;
					screenState = 8;
					break;
				}
				if(screenState == 8 && popupStep == 5)
				{
					switch(menuCursor)
					{
					case 0:
						menuCursor = 1;
						break;
					case 1:
						//quit
						screenState = 4;
						break;
					}
				}
				break;
			case 35:
				toggleBar(g);
				break;
			// Key 1 goes to the previous background and 3 to the next, only in the steady menu
			// without a slideshow.
			case 49:
			case 51:
				if(screenState == 3 && !slideshowRunning && 
					phase == 1)
				{
					//set flag
					actionPending = true; 
					startTransition(keyCode == 49 ? 0 : 2,activeSlot,g,true); 
				}
				break;
			// Key 7 runs action 10 and key 9 runs action 11 directly.
			case 0x37:
			case 0x39:
				if(screenState == 3 && !slideshowRunning && 
					phase == 1)
				{
					handleAction(activeSlot,keyCode == 0x37 ? 10 : 11,g,true);
				}
				break;
			default:
				switch(gameAction)
				{
				case 1:
					//cursor
					if(selectedSlot == 3 && 
						screenState == 3 && 
						phase == 1) {
						switch(page) {
							case 3:
								selectedSlot = 2;
								break;
							case 4:
								selectedSlot = 1;
								break;
							case 5:
								selectedSlot = 0;
								break;
						}
						// With the bar visible the list opens with no entry under the cursor, so
						// the first press selects entry 0.
						slotCursor = barVisible ? -1 : 0;
					}
					if(selectedSlot != 3) 
						moveSlotCursor(selectedSlot);
					if(screenState == 7)
					{
						//pan up
						int d = 
							((panY - panStep) * 10000) / zoomLevel - 
							(panStep << 1) >= minPanY ? 
							panStep : 
							((panY - 1) * 10000) / zoomLevel >= minPanY  ? 
							1 : 0;
						// The step must leave a margin of two steps above minPanY. Otherwise one
						// pixel is tried, and when even that fails the bound is lowered to the
						// current position. For example, at scale 10000, panY 82 and step 2, 80 -
						// 4 is below 80 but 81 is not, so panY becomes 81.
						panY -= d;
						minPanY = d == 0 ? ((panY * 10000) / zoomLevel) 
							: minPanY;
					}
					break;
				case 2:
					if(slideshowRunning && screenState != 8)
					{
						applyMoveState(1);
						drawMenuItem(bufferGraphics,page);
						slideshowRunning = false;
					}
					switch(screenState)
					{
					case 3:
						if(phase == 1)
						{
							if(selectedSlot != 3) {
								blitBackground(g,0,128,0,0,128,160);
								clearSlot(slotCursor);
							}
							advancePage(g);
						}
						break;
					case 7:
					{
						//pan left
						int d = ((panX - panStep) * 10000) / zoomLevel >= minPanX ? 
							panStep : ((panX - 1) * 10000) / zoomLevel >= minPanX 
							? 1 : 0;
						panX -= d;
						minPanX = d == 0 ? 
							((panX * 10000) / zoomLevel) : 
							minPanX; 
						break;
					}
					case 8:
						// Left and right both toggle the popup cursor between 0 and 1.
						menuCursor = (2 + --menuCursor) % 2;
						break;
					}
					break;
				case 5:
					if(slideshowRunning && screenState != 8)
					{
						applyMoveState(1);
						drawMenuItem(bufferGraphics,page);
						slideshowRunning = false;
					}
					switch(screenState)
					{
					case 3:
						if(phase == 1)
						{
							if(selectedSlot != 3) {
								blitBackground(g,0,128,0,0,128,160);
								clearSlot(slotCursor);
							}
							advancePage(g);
						}
						break;
					case 7:
					{
						//pan right
						int d = ((panX + panStep) * 10000) / zoomLevel <= maxPanX ? 
							panStep : ((panX + 1) * 10000) / zoomLevel <= maxPanX 
							? 1 : 0;
						panX += d;
						maxPanX = d == 0 ? 
							((panX * 10000) / zoomLevel) : 
							maxPanX; 
						break;
					}
					case 8:
						menuCursor = ++menuCursor % 2;
						break;
					}
					break;
				case 6:
					// Down mirrors up, with the two-step margin added towards maxPanY.
					if(selectedSlot != 3) moveSlotCursor(selectedSlot);
					if(screenState == 7)
					{
						//pan down
						int d = ((panY + panStep) * 10000) / 
							zoomLevel + (panStep << 1) <= maxPanY ? panStep : ((panY + 1)
							* 10000) / zoomLevel <= maxPanY ? 1 : 0;
						panY += d;	
						maxPanY = d == 0 ? ((panY * 10000) / zoomLevel) : maxPanY;	
					}
					break;
				case 8:
					switch(screenState)
					{
					case 3:
						if(selectedSlot == 3)
						{
							if(phase == 1)
							{
								//apply menu item
								switch(page)
								{
								// Select on tab 0 or 2 starts a transition without blocking keys,
								// so holding Select keeps chaining transitions.
								case 0:
								case 2:
									if(!slideshowRunning && phase == 1)
									{
										items[activeSlot][1] = 2;
										actionPending = false;
										startTransition(page,
											activeSlot,g,false); 	
									}
									break;
								// Tab 1 starts the slideshow or stops it if it is running, after
								// the four-frame animation in drawPhase. waitCounter at 40 makes
								// the first theme change immediate. A visible bar is hidden when
								// the first transition finishes, and a hidden bar is shown again
								// on stop.
								case 1:
									if(backgroundMode == 0) 
									{
										returnState = 5;
										screenState = 6;
										handleAction(activeSlot,9,g,false);
									}
									if(barVisible) pendingBarToggle = true; 
									else if(slideshowRunning) toggleBar(g); 
									stepCount = 0;
									moveDirection = slideshowRunning ? 1 : 0; 
									waitCounter = 40;
									break;
								case 3:
									// Tab 3's row value is also the zoom action code.
									handleAction(activeSlot,items[activeSlot][0],g,false);
									break;
								case 4:
									if(!atZoomLimit)
									{
										updateLimits();
										//enter pan mode
										screenState = 7;
										items[activeSlot][1] = 2;
										break;
									}
									startAnimation();
									break;
								case 5:
									//next transition kind
									transitionKind = (transitionKind + 1) % 4;
									// Cycles the kind 0 to 3 and shows its icon, for example kind
									// 2 shows icon row slotMap[5] = 7.
									items[6][0] = slotMap[(transitionKind << 1) + 1];
									break;
								case 6:
									toggleBar(g);
									break;
								}
								//update new values
								drawMenuItem(bufferGraphics,page);
							}
							break;
						}
						switch(selectedSlot)
						{
						case 0:
							//assignment mode
							assignSlot(selectedSlot,slotCursor,5);
							blitBackground(g,0,128,0,0,128,160);
							//sync transition kind with icon number
							for(int i = 0; i < slotEntries[activeSlot].length; i++)
								if(slotMap[(i << 1) + 1] == slots[selectedSlot][0])
									transitionKind = slotMap[i << 1];
							blitBackground(g,0,128,0,0,128,160);
							slotCursor = 0;
							break;
						// Layout list: entry 0 enters pan mode, and entry 1 re-centres the view,
						// or flashes when it is already centred.
						case 1:
							//layout mode
							blitBackground(g,0,128,0,0,128,160);
							switch(slotCursor)
							{
							case 0:
								if(!atZoomLimit)
								{
									items[activeSlot][1] = 2; 
									screenState = 7;
								}
								else startAnimation();
								break;
							case 1:
								if(panX == 70 && panY == 88) startAnimation();
								else
								{
									//reset position
									panX = 70;
									panY = 88; 
									clampPan();
									updateLimits();
									//onscreen tab
									items[activeSlot][1] = 1;
									screenState = 6;
								}
								break;
							}
							slots[1][3] = 0;
							slots[1][1] = 1;
							slotCursor = 0;
							break;
						case 2:
						{
							//zoom selection
							int action;
							// Choosing tileMap row 9 resets the zoom and leaves the list order
							// unchanged. Any other entry becomes tab 3's icon and its action.
							if(slots[selectedSlot][slotCursor << 1] != 9)
							{
								assignSlot(selectedSlot,slotCursor,3);
								action = items[activeSlot][0];
							}
							else
							{
								keyIdle = true;
								slots[selectedSlot][(slotCursor << 1) + 1] = 0;
								slots[selectedSlot][1] = 1;
								action = 9;
							}
							blitBackground(g,0,128,0,0,128,160);
							handleAction(activeSlot,action,g,false);
							slotCursor = 0;
							break;
						}
						}
						selectedSlot = 3;
						//update new values
						drawMenuItem(bufferGraphics,page);
						break;
					// During a transition, Select only stops a running slideshow while the bar is
					// hidden, and the bar toggle waits until the transition ends.
					case 5:
						//select after transition
						if(!barVisible && slideshowRunning)
						{
							pendingBarToggle = true; 
							stepCount = 0;
							moveDirection = slideshowRunning ? 1 : 0; 
							waitCounter = 40;
						}
						break;
					case 6:
						handleAction(activeSlot,items[activeSlot][0],g,false);
						break;
					// Leaving pan mode re-renders the view once and resets the layout list marks.
					case 7:
						//leave pan mode
						items[activeSlot][1] = 1;
						drawMenuItem(bufferGraphics,page);
						screenState = 6;
						quadIndex = 0;
						selectedSlot = 3;
						slots[1][1] = 1;
						slots[1][3] = 0;
						break;
					case 8:
						switch(menuCursor)
						{
						case 0:
							//close popup
							if(popupOpening)
							{
								popupStep = 5;
								popupOpening = false;
							}
							break;
						case 1:
							//quit
							screenState = 4;
							break;
						}
						break;
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Returns the game action for a key. The listed keys bypass getGameAction: the first group
	 * returns 0 so only dispatchKey's key code cases handle them, the left soft key and 5 act as
	 * fire, and 2, 4, 6, 8 act as directions.
	 */
	private int mapGameAction(int keyCode) {
		int ga = 0; 
		try { // fallback key-mapping
			switch(keyCode) {
			case -7://rsoft
			case 35://#
			case 42://*
			case 48://0
			case 49://1
			case 51://3
			case 55://7
			case 57://9
				break;
			case -6://lsoft
			case 53://5
				ga = 8;
				break;
			case 50://up
				ga = 1;
				break;
			case 52://left
				ga = 2;
				break;
			case 54://right
				ga = 5;
				break;
			case 56://down
				ga = 6;
				break;
			// getGameAction throws IllegalArgumentException for a code it does not know, and then
			// the result stays 0.
			default:
				ga = getGameAction(keyCode);
			}
		} catch(IllegalArgumentException e)	{
			// invalid key code
		}
		return ga;
	}

	/**
	 * Only records the key. dispatchKey runs it during the next paint, so key handling never
	 * overlaps with drawing.
	 */
	protected void keyPressed(int keyCode)
	{
		//set flag
		keyDownFlag = true; 
		keyIdle = false; 
		//update key state
		lastKeyCode = keyCode; 
		gameAction = mapGameAction(keyCode);
	}

	/**
	 * Releasing a key ends held-key repeats and resets the pan acceleration to a single pixel.
	 */
	protected void keyReleased(int keyCode)
	{
		//reset pan acceleration
		keyHoldTicks = 0;
		panStep = 1; 
		keyIdle = true;
		releasedKey = keyCode;
	}
}
