/*
 * Loads the atlas list and the item library from raw resources, then maps each item to an atlas by
 * its filename prefix and to a quad by its name. GetItem resolves an item id, loading the item's
 * atlas on first use and marking it employed. Calling ClearEmployedFlags, then GetItem for each
 * needed item, then ClearUnemployedAtlasses frees only the atlasses that no requested item uses.
 * InitEmployedAtlasses rebuilds the arrays of the atlasses still in use and hands them to the
 * game. LoadAtlasList must run before LoadItemsLib, because items look up atlas prefixes while
 * they load, and render must be set before either call.
 */
package com.rennefen.joylandbounce;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class GBounceItemLib {
	
	int atlasCount;
	GBounceAtlas[] atlasses;
	
	public GItem[] itemsLib;
	public short itemsLibNo = 0;
	
	Context mContext;
	GBounceRenderer render;
	
	int atlasExtraIdx = 0;
	int atlasExtra2Idx = 1;
	

	
	/**
	 * Load atlas list from a raw resource.
	 */
	public void LoadAtlasList(Context context,String filename)
	{
		try {
			Log.i("gbounce","load atlas list");
			
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(filename,"raw", render.theGame.szPackage));

			StringBuffer buffFileDescriptor = new StringBuffer();
			byte[] b = new byte[1];
			while (is.read(b)!=-1)
			{
			    buffFileDescriptor.append(new String(b));	
			}
			is.close();
	        
			String strFileDescriptor = buffFileDescriptor.toString();			
			
			int start = 0,end = 0;
	        String szTemp;
	        
	        start = end;
	        end = strFileDescriptor.indexOf('\n', start);
			// Each line is cut one character before its newline, which drops the carriage return
			// of CR LF line endings. The first line holds the atlas count, and each atlas then
			// takes two lines: its prefix, then its filename.
			szTemp = strFileDescriptor.substring(start,end-1);
			end++;
			
			atlasCount = Integer.parseInt(szTemp);

			atlasses = null;System.gc();
			atlasses = new GBounceAtlas[atlasCount];
			
			for (int i = 0;i<atlasCount;i++)
			{
				atlasses[i] = new GBounceAtlas();
				
				start = end;
				end = strFileDescriptor.indexOf('\n', start);		        		        
				atlasses[i].szPrefix = strFileDescriptor.substring(start,end-1);					
				end++;
				
				start = end;
				end = strFileDescriptor.indexOf('\n', start);		        		        
				atlasses[i].szFilename = strFileDescriptor.substring(start,end-1);					
				end++;	
				Log.i("gbounce",""+i+". "+atlasses[i].szPrefix+","+atlasses[i].szFilename);
			}		
		
			is.close();		
		
		
		} catch (Exception e) {Log.i("gbounce","ERROR: atlas list loading error");}	
	}
	
	/**
	 * Reads a little-endian 16-bit value, so the bytes 0x2C then 0x01 give 1*256+44 = 300. Values
	 * from 32768 up wrap negative through the short cast, and a byte that fails to read counts as
	 * 0.
	 */
	public short ReadCTypeShort(DataInputStream st)
	{
		int low = 0,high = 0;		
		
		try
		{
			low = st.readUnsignedByte();
			high = st.readUnsignedByte();
		}
		catch(Exception e) {}
		
		return (short)(high*256+low);
	}
	
	/**
	 * Load items library from a raw resource.
	 */
	public void LoadItemsLib(Context context,String filename)
	{
		InputStream is = null;
		try {
			
			Log.i("gbounce","loading items lib: "+filename);
			
			is = context.getResources().openRawResource(context.getResources().getIdentifier(filename,"raw",render.theGame.szPackage));

			DataInputStream st = new DataInputStream(is);			
			
			itemsLib = null;System.gc();
			
					
			itemsLibNo = 0;
			
			byte nameBuffer[] = new byte[128];
			byte b;
			int nRead;
			
			// The file holds a 16-bit item count, then for each item a 16-bit id, a
			// zero-terminated name of at most 128 bytes including the zero, and a type byte. Type
			// 1 items add a frame-count byte and that many 16-bit frame times.
			itemsLibNo = ReadCTypeShort(st);
						
			itemsLib = new GItem[itemsLibNo];
			// itemsLibNo counts the items read whole, so a short file leaves no half-read item.
			itemsLibNo = 0;
			
			for (int i = 0;i<itemsLib.length;i++)
			{
				itemsLib[i] = new GItem();
												
				itemsLib[i].id = ReadCTypeShort(st);
				
				nRead = 0;
				do
				{
					b=(byte)st.readUnsignedByte();
					nameBuffer[nRead] = b;
					nRead ++;
					
				}while (b!=0);
				
				// nRead includes the terminating zero, which is left out of the name.
				byte nameBytes[] = new byte[nRead-1];
				for (int i1 = 0;i1<nRead-1;i1++)
				{
					nameBytes[i1] = nameBuffer[i1];
				}
				itemsLib[i].szFilename = new String(nameBytes);
				
				AssignItem(i, itemsLib[i].szFilename);
				
				itemsLib[i].type=(byte)st.readUnsignedByte();
				
								
				if (itemsLib[i].type==1)
				{
					itemsLib[i].animFrames = (byte)st.readUnsignedByte();
					itemsLib[i].nCurrFrame=0;
					
					itemsLib[i].animTimer = new int[itemsLib[i].animFrames];
					for (int i1 = 0;i1<itemsLib[i].animFrames;i1++)
					{
						itemsLib[i].animTimer[i1] = ReadCTypeShort(st);
					}				
				}
				itemsLibNo++;

			}
		} catch (Exception e) {Log.i("gbounce","ERROR: Item library loading error");}	
		try {if (is!=null) is.close();} catch (Exception e) {}

	}	
	
	public void UpdateAnimatedItems(int dt,GBounceGame game)
	{
		// A dt outside 0 to 500 ms counts as 0, so a long gap does not jump frames.
		if (dt>500 || dt<0) dt = 0;
		
		for (int i = 0;i<itemsLibNo;i++)
		{
			if (itemsLib[i].id != game.STAR_ITEM_ID &&				
				itemsLib[i].type == 1 &&
				itemsLib[i].pAtlas!=null) 
			{
				// The frame time is subtracted rather than the timer being reset, which carries
				// any overshoot: with timer 90, dt 30 and frame time 100, the frame advances by
				// one and the timer becomes 20. At most one frame advances per call.
				itemsLib[i].nCurrTimer+=dt;
				if (itemsLib[i].nCurrTimer>=itemsLib[i].animTimer[itemsLib[i].nCurrFrame])
				{
					itemsLib[i].nCurrTimer -= itemsLib[i].animTimer[itemsLib[i].nCurrFrame];
					itemsLib[i].nCurrFrame++;
					if (itemsLib[i].nCurrFrame>=itemsLib[i].animFrames)
						itemsLib[i].nCurrFrame=0;
				}
			}
		}
	}

	public GItem GetItem(short cid,GL10 gl)
	{
		for (int i = 0;i<itemsLibNo;i++)
		{
			if (itemsLib[i].id==cid)
			{
				// assignment found!				
				if (atlasses[itemsLib[i].atlasIdx].pAtlas==null)
				{
					atlasses[itemsLib[i].atlasIdx].Load(mContext,gl,render);
				}
				atlasses[itemsLib[i].atlasIdx].bEmployed=true;
				itemsLib[i].pAtlas = atlasses[itemsLib[i].atlasIdx].pAtlas;

				// Both -1 (not looked up yet) and -2 (lookup failed) enter AssignQuad; for -2,
				// AssignQuad only repeats the log message.
				if (itemsLib[i].quadIdx<0)
				{
					AssignQuad(i);
				}				
				
				return itemsLib[i];
			}
		}
		
		// assignment not found
		return null;
	}
	
	public void ClearUnemployedAtlasses(GL10 gl,GBounceGame game)
	{
		for (int i = 0;i<atlasCount;i++)
		{
			if (!atlasses[i].bEmployed)
			{
				atlasses[i].Clear(gl);
			}
		}	
	}
	
	public void InitEmployedAtlasses(GL10 gl,GBounceGame game)
	{
		for (int i = 0;i<atlasCount;i++)
		{
			if (atlasses[i].bEmployed && atlasses[i].pAtlas!=null)
			{
				atlasses[i].pAtlas.InitGLESArrays(atlasses[i].pAtlas.itemInstCount1+atlasses[i].pAtlas.itemInstCount2);				
				atlasses[i].pAtlas.InitVBO(gl,game.bUseVBO);
				// Appends at game.currentAtlasesNo without resetting it, so each call adds to
				// whatever the list already holds.
				game.currentAtlases[game.currentAtlasesNo++]=atlasses[i].pAtlas;
			}
		}	
	}	
			
	public void ClearItemsFlags()
	{
		for (int i = 0;i<itemsLibNo;i++)
		{
			itemsLib[i].pAtlas=null;
		}
	}
	
	public void ClearEmployedFlags()
	{
		for (int i = 0;i<atlasCount;i++)
		{
			atlasses[i].bEmployed=false;
		}
	}
	
	public void ResetItemsAnimation(int timer)
	{
		for (int i = 0;i<itemsLibNo;i++)
		{
			if (itemsLib[i].type==1 && itemsLib[i].pAtlas!=null)
			{
				itemsLib[i].nCurrFrame = 0;
				itemsLib[i].nCurrTimer = timer;
			}
		}		
	}
	
	public void AssignQuad(int itemIdx)
	{
		if(itemsLib[itemIdx].pAtlas!=null)
		{				
			int quadIndex = -2;
			if (itemsLib[itemIdx].quadIdx > -2)
			{
				quadIndex = itemsLib[itemIdx].pAtlas.GetQuadIndex(itemsLib[itemIdx].itemName);
			}					
			if (quadIndex>=0)
			{
				itemsLib[itemIdx].quadIdx = (short) quadIndex;
				
				// The size is half the larger of the frame width and the height. For example,
				// width 256 over 4 frames gives 64, a height of 80 is larger, so the size is 40.
				itemsLib[itemIdx].size = itemsLib[itemIdx].pAtlas.GetWidth(quadIndex);

				if (itemsLib[itemIdx].type==1)
					itemsLib[itemIdx].size/=itemsLib[itemIdx].animFrames;
				
				float height = itemsLib[itemIdx].pAtlas.GetHeight(quadIndex);
				if (height>itemsLib[itemIdx].size)
					itemsLib[itemIdx].size = height;	
				
				itemsLib[itemIdx].size *= .5f;				
			}				
			else
			{		
				if (itemsLib[itemIdx].quadIdx > -2)
				{
				}
		
				itemsLib[itemIdx].quadIdx = -2;
				Log.i("gbounce","itemLib could not find quad named "+itemsLib[itemIdx].itemName+" for item "+itemIdx);					
			}			
		}
		else
		{
			Log.i("gbounce","ERROR: item "+itemsLib[itemIdx].itemName+" does not have an atlas assigned");
		}					
	}
	
	public void AssignItem(int itemIdx,String oldPngName)
	{
		// The default is the atlas with an empty prefix, or atlas 0 if none has one. Text before
		// the filename's first underscore overrides it, and the quad name is everything before the
		// first dot, so fx_spark.png gives atlas prefix fx and quad fx_spark.
		AssignAtlas(itemIdx, "");// assign default atlas
				
		int _idx = oldPngName.indexOf('_');
		if (_idx>0)
		{
			AssignAtlas(itemIdx, oldPngName.substring(0, _idx));
		}
			
		int pcidx = oldPngName.indexOf('.');
		if (pcidx>0)
		{							
			SetQuadName(itemIdx,oldPngName.substring(0, pcidx));
		}	
	}

	public void SetQuadName(int itemIdx,String quadName)
	{
		// Only the first name set is kept; later calls leave a non-empty itemName alone.
		if (itemsLib[itemIdx].itemName.length()==0)
		{
			itemsLib[itemIdx].itemName = quadName;
		}
	}			

	public int GetAtlasNamed(String atlasPrefix)
	{
		for (int i=0;i<atlasCount;i++)
		{
			if (atlasses[i].szPrefix.equals(atlasPrefix))
			{
				return i;
			}
		}	
		return -1;
	}

	
	public void AssignAtlas(int itemIdx,String atlasName)
	{							
		int tmpi = GetAtlasNamed(atlasName);
		
		if (tmpi>=0)
		{
			itemsLib[itemIdx].atlasIdx = (short)tmpi;
		}
		else
		{								
			itemsLib[itemIdx].atlasIdx = 0;//use default
		}					
	}	

}
