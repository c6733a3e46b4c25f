/*
 * Manages a stack of LifecycleView pages shown in one container view, a ViewFlipper or a
 * FrameLayout chosen by the static mode. Pushing pauses the current top, attaches the new
 * controller and adds its view as the last child, then restores and resumes it once any in
 * animation ends. Popping destroys and removes the top and resumes the one beneath. The
 * container's children follow the stack order from bottom to top. The animating flag, set by push
 * in animation listeners, makes push, pop and popToClass return early until it clears.
 */
package com.elmetia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class PageNavigator
{
	/**
	 * Container kinds; mode decides which one the constructor builds and whether the calls below
	 * cast the container to ViewAnimator.
	 */
	private static int MODE_FLIPPER = 0;
	private static int MODE_FRAME = 1;
	private static int mode = MODE_FLIPPER;
	
	/**
	 * Holds one child per stacked controller, in stack order; destroy sets it to null.
	 */
	private ViewGroup container;
	private Stack<LifecycleView> controllers = new Stack<LifecycleView>();
	/**
	 * True from the start of a push in animation until its end, or until the delayed cleanup of
	 * pushDelayed runs.
	 */
	private boolean animating;

	public PageNavigator(Context context)
	{
		this(context, null);
	}

	/**
	 * A given flipper is used as is, with no layout params applied; otherwise a container for the
	 * current mode is built to fill its parent. The caller adds getContainer to a layout.
	 */
	public PageNavigator(Context context, ViewFlipper flipper)
	{
		if (flipper != null)
		{
			container = flipper;
		} 
		else
		{

			if (mode == MODE_FLIPPER)
			{
				container = new ViewFlipper(context);
			}
			else if (mode == MODE_FRAME)
			{
				container = new FrameLayout(context);
			}
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.setLayoutParams(lp);
		}
	}

	/**
	 * Builds a Handler on the main looper whose message 0 carries a map with the context and
	 * controller; handling it clears animating and then strips every other controller via
	 * clearExcept. Each call makes a new Handler.
	 */
	private Handler createHandler()
	{
		return new Handler(android.os.Looper.getMainLooper(), new Handler.Callback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
			
						Context context = (Context) map.get("context");
						LifecycleView controller = (LifecycleView) map.get("controller");
			
						animating = false;
						clearExcept(context, controller);
					default:
						break;
				}
				return true;
			}
			
		});
	}

	/**
	 * Push controller.
	 * 
	 * @param controller
	 *            LifecycleView push view
	 * @param inAnim
	 *            Animation in animation (Value for NULL have no animation.)
	 * @param outAnim
	 *            Animation animation (Value for NULL have no animation.)
	 */
	public synchronized void push(Context context, LifecycleView controller, Animation inAnim, Animation outAnim)
	{
		pushRestoring(context, controller, inAnim, outAnim, false);
	}
	
	/**
	 * Push controller.
	 * 
	 * @param controller
	 *            LifecycleView push view
	 * @param inAnim
	 *            Animation in animation (Value for NULL have no animation.)
	 * @param outAnim
	 *            Animation animation (Value for NULL have no animation.)
	 * @param restoring
	 *            true to re-add a controller that is already attached, skipping attach and restore
	 */
	public synchronized void pushRestoring(final Context context, final LifecycleView controller, final Animation inAnim, final Animation outAnim, final boolean restoring)
	{
		// A push that arrives during an animation is dropped, not queued.
		if (animating)
		{
			return;
		}

		// The current top is paused before the new controller goes on the stack, so it gets
		// onPause and dispatchPause once for each push.
		LifecycleView topController = getTop();
		if (topController != null)
		{
			topController.setPaused(true);
			topController.onPause(context);
			topController.dispatchPause(context);			
		}

		controllers.push(controller);
		// When restoring, the controller is still attached from an earlier push, so attach and the
		// later restoreView are skipped.
		if (!restoring)
		{
			controller.attach(context, this);			
		}
		// The flipper animations are set before the displayed child changes below, because the
		// flipper plays them on that switch.
		if (mode == MODE_FLIPPER)
		{
			((ViewAnimator) container).setInAnimation(inAnim);
			((ViewAnimator) container).setOutAnimation(outAnim);			
		}
		container.addView(controller.getView());
		if (inAnim != null)
		{
			// The listener defers restoreView and resume until the in animation ends, then removes
			// itself so the same Animation object can be reused without firing it again.
			inAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					animating = true;
					controller.onInAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					animating = false;

					if(!restoring)
					{
						controller.restoreView(context);
					}
					
					inAnim.setAnimationListener(null);					
					if (mode == MODE_FLIPPER)
					{
						((ViewAnimator) container).setInAnimation(null);						
					}

					controller.onInAnimationEnd();
					// activateTop resumes only if this controller is still the top, because remove
					// and popTo do not check animating and may change the stack meanwhile.
					activateTop(context, controller);
				}
			});

			// A FrameLayout plays nothing by itself, so the new view and the one beneath it are
			// animated directly.
			if (mode == MODE_FRAME)
			{
				controller.getView().startAnimation(inAnim);
				if (outAnim != null)
				{
					getPreviousView().startAnimation(outAnim);					
				}
			}
		}
		else
		{
			// Without an in animation both callbacks fire back to back, before restoreView and
			// resume.
			controller.onInAnimationStart();
			controller.onInAnimationEnd();
		}

		// The new view is the last child, so index count minus one shows it; with three children
		// that is index 2.
		if (mode == MODE_FLIPPER)
		{
			((ViewAnimator) container).setDisplayedChild(container.getChildCount() - 1);			
		}

		if (inAnim == null)
		{
			if(!restoring)
			{
				controller.restoreView(context);
			}
			activateTop(context, controller);
		}
	}

	/**
	 * Clears the paused flag and calls onResume only when controller is the current top; otherwise
	 * it does nothing.
	 */
	private void activateTop(Context context, LifecycleView controller)
	{
		if (getTop() == controller)
		{
			controller.setPaused(false);
			controller.onResume(context);
		}
	}

	/**
	 * Pop a controller.
	 * 
	 * @param inAnim
	 *            Animation in animation (Value for NULL have no animation.)
	 * @param outAnim
	 *            Animation animation (Value for NULL have no animation.)
	 */
	public synchronized void pop(final Context context, Animation inAnim, final Animation outAnim)
	{
		// Like a push, a pop during an in animation is dropped.
		if (animating)
		{
			return;
		}

		// java.util.Stack throws EmptyStackException here if no controller remains.
		final LifecycleView controller = controllers.pop();
		if (mode == MODE_FLIPPER)
		{
			((ViewAnimator) container).setInAnimation(inAnim);
			((ViewAnimator) container).setOutAnimation(outAnim);

		}
		if (outAnim != null)
		{
			// With an out animation, removing the view, onDestroy and resuming the new top all
			// wait for the animation end.
			outAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					controller.onOutAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					outAnim.setAnimationListener(null);
					if (mode == MODE_FLIPPER)
					{
						((ViewAnimator) container).setOutAnimation(null);						
					}
					controller.onOutAnimationEnd();
					container.removeView(controller.getView());
					controller.onDestroy(context);

					LifecycleView topController = getTop();
					if (topController != null)
					{
						topController.setPaused(false);
						topController.onResume(context);
						topController.dispatchResume(context);						
					}
				}
			});

			// The popped view is still the last child, so count minus two shows the page beneath
			// it; with three children that is index 1.
			if (mode == MODE_FLIPPER)
			{
				((ViewAnimator) container).setDisplayedChild(container.getChildCount() - 2);				
			}
			else if (mode == MODE_FRAME)
			{
				controller.getView().startAnimation(outAnim);
				if (inAnim != null)
				{
					View view = getPreviousView();
					if (view != null)
					{
						view.startAnimation(inAnim);
					}
				}
			}
		}
		else
		{
			// Without an out animation the view is switched, destroyed and removed at once, and
			// the new top resumes right away.
			controller.onOutAnimationStart();
			controller.onOutAnimationEnd();

			if (mode == MODE_FLIPPER)
			{
				((ViewAnimator) container).setDisplayedChild(container.getChildCount() - 2);				
			}

			controller.onDestroy(context);
			container.removeView(controller.getView());

			LifecycleView topController = getTop();
			if (topController != null)
			{
				topController.setPaused(false);
				topController.onResume(context);
				topController.dispatchResume(context);
			}
		}
	}

	/**
	 * Returns the child just below the top in FRAME mode; returns null in flipper mode or with
	 * fewer than two children.
	 */
	private View getPreviousView()
	{
		if (mode == MODE_FRAME)
		{
			int count = container.getChildCount();
			if (container.getChildCount() > 1)
			{
				return container.getChildAt(count - 2);
			}
		}
		return null;
	}

	/**
	 * Push controller and after remove all.
	 * 
	 * @param controller
	 *            LifecycleView push view
	 * @param inAnim
	 *            Animation in animation (Value for NULL have no animation.)
	 * @param outAnim
	 *            Animation animation (Value for NULL have no animation.)
	 */
	public synchronized void pushDelayed(final Context context, final LifecycleView controller, final Animation inAnim, final Animation outAnim)
	{
		// Unlike push, this does not check animating. After the new controller is shown, every
		// other controller is removed, detached and destroyed, leaving it alone on the stack.
		LifecycleView topController = getTop();
		if (topController != null)
		{
			topController.setPaused(true);
			topController.onPause(context);
			topController.dispatchPause(context);
		}

		controllers.push(controller);
		controller.attach(context, this);
		if (mode == MODE_FLIPPER)
		{
			((ViewAnimator) container).setInAnimation(inAnim);
			((ViewAnimator) container).setOutAnimation(outAnim);
		}
		else if (mode == MODE_FRAME)
		{

		}
		container.addView(controller.getView());
		if (inAnim != null)
		{
			inAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					animating = true;
					controller.onInAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					inAnim.setAnimationListener(null);
					if (mode == MODE_FLIPPER)
					{
						((ViewAnimator) container).setInAnimation(null);						
					}
					controller.onInAnimationEnd();

					// The map carries the context and controller to the handler, which runs
					// clearExcept on the main thread.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("context", context);
					map.put("controller", controller);

					Handler handler = createHandler();
					// The delay is 100 ms after the in animation ends, posted to the main looper.
					// The animating flag stays set until the cleanup runs.
					handler.sendMessageDelayed(handler.obtainMessage(0, map), 100);
				}
			});

			if (mode == MODE_FLIPPER)
			{
				((ViewAnimator) container).setDisplayedChild(container.getChildCount() - 1);				
			}
			else if (mode == MODE_FRAME)
			{
				controller.getView().startAnimation(inAnim);
				getPreviousView().startAnimation(outAnim);
			}
		}
		else
		{
			if (mode == MODE_FLIPPER)
			{
				((ViewAnimator) container).setDisplayedChild(container.getChildCount() - 1);				
			}

			// Without animation the stack is cleared at once; clearExcept also restores and
			// resumes the new controller.
			clearExcept(context, controller);
			controller.onInAnimationStart();
			controller.onInAnimationEnd();
		}
	}

	/**
	 * Removes, detaches and destroys each controller except the given one, then trims the stack
	 * from the bottom until one entry is left. This relies on except being the top: with stack [A,
	 * B, C] and except C, A and B are destroyed and two remove(0) calls leave [C].
	 */
	private void clearExcept(Context context, LifecycleView except)
	{
		clearAnimations();
		
		for(LifecycleView controller : controllers)
		{
			if (controller == except)
			{
				continue;
			}

			container.removeView(controller.getView());
			controller.detach();
			controller.onDestroy(context);
			
		}
		while(controllers.size() > 1)
		{
			controllers.remove(0);
		}
		except.restoreView(context);
		activateTop(context, except);
	}
	
	/**
	 * Removes the controller without animation and destroys it if it was on the stack; a null
	 * controller is ignored.
	 */
	public void remove(Context context, LifecycleView controller)
	{
		removeInternal(context, controller, false);
	}
	
	/**
	 * Remove a controller
	 */
	public void removeInternal(Context context, LifecycleView controller, boolean restoring)
	{
		if (controller != null)
		{			
			// Restoring keeps the flipper animations and skips onDestroy, so popToClass can push
			// the same controller again while it is still attached.
			if(!restoring)
			{
				clearAnimations();				
			}

			container.removeView(controller.getView());
			// onDestroy runs only if the controller was on the stack, so removing it twice
			// destroys it once.
			if (controllers.remove(controller) && !restoring)				
			{
				controller.onDestroy(context);				
			}
		}
	}

	/**
	 * Get a controller in top is show controller.
	 */
	public LifecycleView getTop()
	{
		// Returns null rather than throwing when the stack is empty.
		if (!controllers.isEmpty())
		{
			return controllers.peek();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same as getTop.
	 */
	public LifecycleView getCurrentPage()
	{
		return getTop();
	}

	/**
	 * Pops the top controller without animation; the last one is closed with destroy, which also
	 * closes a popup that holds this navigator. Callers use these three names.
	 */
	public void close(Context context)
	{
		// With one controller or none left, the whole navigator is destroyed; with two or more,
		// the top is popped without animation.
		if (getSize() <= 1)
		{
			destroy(context);
		}
		else
		{
			pop(context, null, null);
		}
	}

	public void goBack(Context context)
	{
		close(context);
	}

	public void dismiss(Context context)
	{
		close(context);
	}

	/**
	 * Get the container.
	 */
	public View getContainer()
	{
		return container;
	}

	/**
	 * Detaches and destroys every controller and empties the container, then sets both fields to
	 * null, so the instance cannot be used again.
	 */
	public void destroy(Context context)
	{
		clearAnimations();
		if (controllers != null)
		{
			for (LifecycleView controller : controllers)
			{
				controller.detach();
				controller.onDestroy(context);
			}
			controllers.clear();
			controllers = null;
		}
		if (container != null)
		{
			container.removeAllViews();
			container = null;
		}
	}
	
	private void clearAnimations()
	{
		if (mode == MODE_FLIPPER)
		{
			if (container != null)
			{
				((ViewAnimator) container).setInAnimation(null);
				((ViewAnimator) container).setOutAnimation(null);	
			}			
		}
	}

	/**
	 * Forwards a back press to the top controller via onBackPressed; an empty stack does nothing.
	 */
	public void pauseTop(Context context)
	{
		LifecycleView top = getTop();
		if (top != null)
		{
			top.onBackPressed(context);
		}
	}

	public int getSize()
	{
		return controllers.size();
	}

	/**
	 * Walks from the top down, collecting controllers above the target. If the target is found
	 * below the top, each collected one is removed and destroyed without animation, top first, and
	 * the target resumes. With [A, B, C, D] and target B, D and then C are removed. A target that
	 * is already on top or absent changes nothing.
	 */
	public void popTo(Context context, LifecycleView controller)
	{
		if (controller != null)
		{
			boolean finded = false;
			ArrayList<LifecycleView> controllersAbove = new ArrayList<LifecycleView>(); 
			for(int i = controllers.size() - 1;i >= 0;i--)
			{
				LifecycleView findController = controllers.get(i);
				if (controller == findController)
				{
					finded = true;
					break;
				}
				controllersAbove.add(findController);				
			}
			if (finded && !controllersAbove.isEmpty())
			{
				for(LifecycleView op : controllersAbove)
				{
					removeInternal(context, op, false);					
				}
				controller.setPaused(false);
				controller.onResume(context);
			}
		}
	}

	/**
	 * Matches a controller whose class is cls or a superclass of cls. A matching top is resumed
	 * again, even during an animation. Otherwise the first match from the bottom is taken off the
	 * stack without being destroyed and pushed back on top with restoring, and the others stay in
	 * place. Returns false when nothing matches or an animation is running.
	 */
	public boolean popToClass(Context context, Class cls, Animation inAnim, Animation outAnim)
	{
		LifecycleView top = getTop();
		if (top != null && top.getClass().isAssignableFrom(cls))
		{
			top.onResume(context);
			return true;
		}
		
		if (animating)
		{
			return false;
		}
		
		for(LifecycleView controller : controllers)
		{
			if (controller.getClass().isAssignableFrom(cls))
			{
				removeInternal(context, controller, true);
				pushRestoring(context, controller, inAnim, outAnim, true);				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the controller one below current; a current at the bottom or not on the stack
	 * (indexOf gives -1) yields null.
	 */
	public LifecycleView getPrevious(LifecycleView current)
	{
		if(controllers != null)
		{
			int index = controllers.indexOf(current);
			index--;
			if(index >= 0)
			{
				return controllers.get(index);				
			}
		}
		return null;
	}
}
