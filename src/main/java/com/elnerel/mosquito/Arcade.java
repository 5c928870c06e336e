package com.elnerel.mosquito;

/* Arcade: the mosquito game under its own activity */
public class Arcade extends TimeTrial {
}
