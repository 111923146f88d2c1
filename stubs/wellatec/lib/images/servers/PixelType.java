// Stand-in for the WellaTec host (not part of SpillOT): the pixel types ImageJ reads.
package wellatec.lib.images.servers;

public enum PixelType { UINT8, UINT16, FLOAT32 }
