/*
 * Same half-height engine view as its parent, but not opaque.
 */
package com.evrivel.ue4;

/** View mode for the avatar show: the engine's view is transparent over the page. */
public class GameActivityAvatarShow extends GameActivityExample
{
	@Override
	protected void showEngine()
	{
		showView(true);
	}
}
