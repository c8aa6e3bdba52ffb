package com.evrivel.ue4;

/** Original mode: the engine fills the page. */
public class GameActivityExt extends GameActivity {}
