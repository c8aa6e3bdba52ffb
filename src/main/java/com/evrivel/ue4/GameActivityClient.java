package com.evrivel.ue4;

/** Service mode: the page is a client of the running engine and shows its main world. */
public class GameActivityClient extends GameActivity {}
