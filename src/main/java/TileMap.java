/*
 * Stores groups of sprite frame entries laid along a path of cumulative lengths, and moves a
 * packed state along that path. load reads groups and entries from a GameCanvas record and fills
 * them in through addEntry. advance steps a state's position and updates its group according to
 * the mode in flags. draw renders the entries of the state's group with a Sprite. Each entry takes
 * 3 bytes in data: frame, x offset, y offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap
{

	public short ends[];
	private byte data[];
	public int total;
	private int flags;

	public TileMap(int i, int j, int k)
	{
		int l = j * 3;
		// When the counts of groups and entries differ, bit 0x10 is set and a tail of one byte per
		// group records that group's last entry index.
		if(i != j)
		{
			k |= 0x10;
			l += i;
		}
		data = new byte[l];
		ends = new short[i];
		flags = k;
	}

	public final void addEntry(int group, int index, int frame, int length, int offsetX, int offsetY)
	{
		int pos = index * 3;
		data[pos++] = (byte)frame;
		data[pos++] = (byte)offsetX;
		data[pos] = (byte)offsetY;
		if((flags & 0x10) != 0)
		{
			int base = data.length - ends.length;
			data[base + group] = (byte)index;
		}
		// Only a group's first entry sets its end, so lengths 10, 20 and 5 give ends 10, 30, 35
		// and a total of 35.
		if(ends[group] == 0)
		{
			ends[group] = group != 0 ? (short)(ends[group - 1] + length) : (short)length;
			total += length;
		}
	}

	public final int encode()
	{
		// Builds a state at the far end, in the last group, moving backward. A total of 35 with 3
		// groups gives 35 << 16 | 8 | 2.
		return total << 16 | (ends.length - 1) << 2 | 2;
	}

	// State packs position (high 16 bits), group index (bits 2-15) and direction (bits 0-1)
	public final int advance(int state, int step)
	{
		int direction = state & 3;
		int group = (state & 0xfffc) >>> 2;
		int position = (state & 0xffff0000) >>> 16;
		switch(direction)
		{
		case 1: // '\001'
			position += step;
			break;

		case 2: // '\002'
			position -= step;
			break;
		}
		// Mode 1 wraps around, mode 2 reverses direction without clamping the position, and mode 0
		// stops movement at either end.
		switch(flags & 0xffffffef)
		{
		default:
			break;

		case 1: // '\001'
			if(position < 0)
			{
				position += total;
				group = ends.length - 1;
			} else
			if(position >= total)
			{
				position -= total;
				group = 0;
			}
			break;

		case 2: // '\002'
			if(position < 0)
				direction = 1;
			else
			if(position >= total)
				direction = 2;
			break;

		case 0: // '\0'
			if(position >= total || position <= 0)
				direction = 0;
			break;
		}
		switch(direction)
		{
		case 1: // '\001'
			// With ends 10, 30, 35, group 0 at position 8 stepping 5 forward reaches 13 and moves
			// to group 1.
			for(int last = ends.length - 1; group < last && position >= ends[group]; group++);
			break;

		case 2: // '\002'
			for(; group > 0 && position < ends[group - 1]; group--);
			break;
		}
		return position << 16 | group << 2 | direction;
	}

	public final void draw(int state, Sprite sprite, int x, int y, int mode)
	{
		int first = (state & 0xfffc) >>> 2;
		int last = first;
		if((flags & 0x10) != 0)
		{
			int slot = (data.length - ends.length) + first;
			// A group's entries run from one past the previous group's last index to its own last
			// index. Without the tail, each group has only the entry with its own index.
			if(first != 0)
				first = (data[slot - 1] & 0xff) + 1;
			last = data[slot] & 0xff;
		}
		first = first + (first << 1);
		last = last + (last << 1);
		if(mode == 4)
		{
			// Mode 4 uses the frame half the sprite's frame count further on and mirrors the x
			// offset, so the frame's right edge sits at x plus the offset.
			int half = sprite.length >> 1;
			for(; first <= last; first += 3)
			{
				int frame = (data[first] & 0xff) + half;
				sprite.draw(frame, (x + data[first + 1]) - sprite.getWidth(frame), y - data[first + 2]);
			}

		} else
		{
			for(; first <= last; first += 3)
				sprite.draw(data[first] & 0xff, x - data[first + 1], y - data[first + 2]);

		}
	}

	public static TileMap load(int i, int j)
		throws IOException
	{
		DataInputStream stream = GameCanvas.getRecordStream(i);
		// The first boolean is read and discarded.
		stream.readBoolean();
		int groups = stream.readUnsignedByte();
		int entries = stream.readUnsignedByte();
		TileMap tilemap = new TileMap(groups, entries, j);
		int index = 0;
		for(int group = 0; group < groups; group++)
		{
			int length = stream.readShort();
			int count = stream.readUnsignedByte();
			for(int n = 0; n < count; n++)
			{
				int frame = stream.readUnsignedByte();
				int dx = stream.readByte();
				int dy = stream.readByte();
				tilemap.addEntry(group, index, frame, length, dx, dy);
				index++;
			}

		}

		return tilemap;
	}
}
