package com.seldanix.dating.app.matcher.models;

/**
 * A match: a user where both reviewed each other "yes", sent as the same record as People.
 */
public class Matches extends People {
}
