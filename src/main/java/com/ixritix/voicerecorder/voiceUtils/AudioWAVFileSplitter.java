/*
 * Cuts a time range out of a PCM WAV file and writes it as a new WAV file. SplitFile opens the
 * source and target through SetOriginalFile and SetSplitFile, which fill shared fields: the two
 * file handles and the format values that ReadWavHeader parses from the source. WriteWavHeader
 * reuses those format values for the new header, so the source header must be read first. Audio
 * bytes are then copied in 64 KiB chunks, and an optional listener gets progress and may cancel.
 */
package com.ixritix.voicerecorder.voiceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioWAVFileSplitter {

    /**
     * onProgress gets a percentage from 0 to 100 and returns false to stop the split.
     */
    public interface WavSplitterListener{
        void onStart();
        boolean onProgress(int progress);
        void onCompleted();
    }
	public AudioWAVFileSplitter() {
	}
	/**
	 * RandomAccessFile writes big-endian values, so each number is byte-reversed to get WAV's
	 * little-endian order. The RIFF size is the data size plus the 36 header bytes after the RIFF
	 * tag and size field; for example, 1000 data bytes give 1036.
	 */
	protected void WriteWavHeader(int datasize){
		_dataSize = datasize;
		_riffSize = _dataSize + 36;
		try {
			_mSplitFile.seek(0);
			_mSplitFile.writeBytes("RIFF");
			_mSplitFile.writeInt(Integer.reverseBytes(_riffSize));
			_mSplitFile.writeBytes("WAVE");
			_mSplitFile.writeBytes("fmt ");
			//sub-chunk size, 16 for PCM
			_mSplitFile.writeInt(Integer.reverseBytes(16));
			//format code
			_mSplitFile.writeShort(Short.reverseBytes(_compressionCode));
			//number of interleaved channels
			_mSplitFile.writeShort(Short.reverseBytes(_numChannels));
			//sampling rate
			_mSplitFile.writeInt(Integer.reverseBytes(_sampleRate));
			//bytes per second
			_mSplitFile.writeInt(Integer.reverseBytes(_bytesPerSecond));
			//block align
			_mSplitFile.writeShort(Short.reverseBytes(_blockAlign));
			//bits per sample
			_mSplitFile.writeShort(Short.reverseBytes(_bitsPerSample));
			//data sub-chunk
			_mSplitFile.writeBytes("data");
			//data chunk size;
			_mSplitFile.writeInt(Integer.reverseBytes(_dataSize));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects the canonical 44-byte layout: the fmt fields from offset 16 on, then the data chunk
	 * right after them at 36. It returns false when no source is open, when the tag bytes do not
	 * start with 'R' or 'd', when the RIFF size is not above 44, or on an I/O error.
	 */
	protected boolean ReadWavHeader(){
		boolean bOk = false;
		byte []buffer = new byte[4];
		if (_mOriFile == null )
			return false;

		try {
			_mOriFile.seek(0);	
			_mOriFile.read(buffer,0,4);
			if (buffer[0] == 'R' )
			{
				 if (Integer.reverseBytes(_mOriFile.readInt()) > WAVE_FILE_HEAD_SIZE){
					 _mOriFile.seek(16);
					 _formatSize = Integer.reverseBytes(_mOriFile.readInt());
					 _compressionCode = Short.reverseBytes(_mOriFile.readShort());
					 _numChannels = Short.reverseBytes(_mOriFile.readShort());
					 _sampleRate = Integer.reverseBytes(_mOriFile.readInt());
					 _bytesPerSecond = Integer.reverseBytes(_mOriFile.readInt());
					 _blockAlign = Short.reverseBytes(_mOriFile.readShort());
					 _bitsPerSample = Short.reverseBytes(_mOriFile.readShort());
					 _mOriFile.read(buffer, 0, 4);
					 if (buffer[0] =='d' ){
						 _OriginalDataSize = Integer.reverseBytes(_mOriFile.readInt());
						 bOk = true;
					 }					 
				 }
			}
			
		} catch (IOException e){
			e.printStackTrace();
		}
		
		
		return bOk;
	}
	
	public void SetOriginalFile(String file){
		mOriginalFile = file;
		try {
			File orifile = new File(mOriginalFile);
			if ( orifile.exists()){
				_mOriFile = new RandomAccessFile(orifile, "rw");
				ReadWavHeader();
			}
			
		} catch (IOException e) { }
	}
	public void CloseOriginalFile() throws IOException{
		if (_mOriFile != null)
			_mOriFile.close();
	}
	/**
	 * An existing target is truncated to zero length, so any old content is discarded.
	 */
	public void SetSplitFile(String file){
		mSplitFile = file;
		try {
			File splitfile = new File(mSplitFile);
			if ( !splitfile.exists()){
				splitfile.createNewFile();
				
			}	
			_mSplitFile = new RandomAccessFile(splitfile, "rw");
			_mSplitFile.setLength(0);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	public boolean SplitFile(String oldFile, String newFile, long ms_start, long ms_end){
		boolean bOk = false;
        if (mListener != null)
        {
            mListener.onStart();
        }
		SetOriginalFile(oldFile);
		SetSplitFile(newFile);
		// A source that is missing or no WAV, or a clip that cannot be created, fails the split.
		if (!ReadWavHeader() || _mSplitFile == null) {
			if (mListener != null)
				mListener.onCompleted();
			return false;
		}
		// For example, a start of 1500 ms at 44100 Hz gives sample 66150. With a block align of 4,
		// the copy starts at byte 66150*4+44 = 264644.
		int start_sample = (int)(ms_start * _sampleRate / 1000);
        int samples = (int) (((ms_end - ms_start) * _sampleRate) / 1000);
		byte []buffer = new byte[CACHE_BUFFER_SIZE];
		// The header is written before copying, so its data size is the requested length.
		int left = samples*_blockAlign;
		WriteWavHeader(left);
		int offset = start_sample*_blockAlign+WAVE_FILE_HEAD_SIZE;
		try {
			_mOriFile.seek(offset);
			_mSplitFile.seek(WAVE_FILE_HEAD_SIZE);
			// Whole chunks are copied while more than one chunk remains. The last one, at most 64
			// KiB, is copied after the loop.
			while(left> CACHE_BUFFER_SIZE  ){
				_mOriFile.read(buffer,0, CACHE_BUFFER_SIZE);
				_mSplitFile.write(buffer, 0, CACHE_BUFFER_SIZE);
				left-=CACHE_BUFFER_SIZE;
                if (mListener != null)
                {
                    // progress is measured in bytes of the split data; a false return stops the copy and fails the split
                    if (!mListener.onProgress((int)(100.0 - left * 1.0 / (samples*_blockAlign) * 100.0)))
                        return bOk;
                }

			}
			_mOriFile.read(buffer,0, left);
			_mSplitFile.write(buffer, 0, left);
			
			bOk = true;
			
		} catch (IOException  e){
			// An I/O error still counts as success if no bytes were left to copy.
			bOk = (left == 0);
		} catch (IllegalStateException   e ){			
			bOk = (left == 0);
		}

        finally {
            // Only the target is closed here. The source stays open until CloseOriginalFile is
            // called.
            try {
                _mSplitFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // onCompleted runs after every attempt, including failed or cancelled ones.
            if (mListener != null)
            {
                mListener.onCompleted();
            }
        }

		
		return bOk;
	}

    public void setListener(WavSplitterListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Size of the header this class writes, also taken as the offset of the audio data in the
     * source.
     */
    final static int WAVE_FILE_HEAD_SIZE = 44;

	private String mSplitFile, mOriginalFile;
	private short _compressionCode; //header
	private short _numChannels;
	private int _sampleRate;
	private int _bytesPerSecond;
	private short _blockAlign;
	private short _bitsPerSample;
	private int _formatSize;
	private int _riffSize;
	private int _dataSize;
	
	private int _OriginalDataSize;
	private RandomAccessFile _mSplitFile, _mOriFile;

    final int CACHE_BUFFER_SIZE = 64*1024;
    private WavSplitterListener mListener = null;



}
