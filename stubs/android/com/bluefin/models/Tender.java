package com.bluefin.models;

/**
 * Stand-in for the Bluefin payment SDK's Tender: the means of payment a card reader hands on
 * (a swiped card is one kind).
 */
public abstract class Tender {
}
