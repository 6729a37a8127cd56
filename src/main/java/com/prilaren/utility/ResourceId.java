package com.prilaren.utility;

/**
 * Icons FileBrowserDialog asks Defs for.
 */
enum ResourceId
{
	EResID_Folder, EResID_Up, EResID_Image, EResID_Audio, EResID_Package, EResID_WebTxt, EResID_Txt, EResID_LstHilightRec
}
