/*
 * Four enum constants whose ordinals run from Wrap at 0 to MatchParent at 3.
 */
package app.resource;

public enum SizeMode
{
    Wrap, 
    Fixed, 
    Expand, 
    MatchParent;
}
