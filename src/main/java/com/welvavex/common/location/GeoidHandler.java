package com.welvavex.common.location;

import com.welvavex.common.sqlite.database.TextUtils;
import com.google.common.io.LittleEndianDataInputStream;
import com.welvavex.common.util.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Geoid (GRD) Grid File Class
 */

public class GeoidHandler {

	protected String _fileName;
	private double _xDelta;
	private double _yDelta;
	private int _xItems;
	private int _yItems;
	private float _scalar;
	private double _missingValue;

	private enum InterpolationType {
		Bilinear, Spline, Biquadratic
	};

	private boolean _isLatLong = true;         // LatLong based grid flag
	private boolean _reverseAxes = false;            // Reverse x and y axes
	private boolean _scale = false;                   // Scale data by _scalar
	private boolean _xDirectionAscending = true;       // X direction ascending? (default true)
	private boolean _yDirectionAscending = true;       // Y direction ascending? (default true)
	private int _interpolationGridSize = 0;
	private int _dataSize = 4; // Default float
	private InterpolationType _interpolationType = InterpolationType.Bilinear;

	private int _subGridSize = 5;
	private int _subGridXMin;
	private int _subGridXMax;
	private int _subGridYMin;
	private int _subGridYMax;
	private double[] _splineQ = null;
	private double[] _splineR = null;

	private float[][] _subGrid = null;
	private final Object lockObject = new Object();

	private String name;
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;

	public String getName() {
		return name;
	}

	public double getXMin() {
		return xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public double getYMin() {
		return yMin;
	}

	public double getYMax() {
		return yMax;
	}

	/**
	 * An empty or null file name throws out of the constructor. Any other header problem is logged
	 * and only leaves isValid false.
	 */
	protected GeoidHandler(String fileName) {
		loadHeader(fileName);
	}

	private static final int GRID_ID_LEN = 14;
	private static final int GRID_NAME_LEN = 32;
	private static final int GRID_HEADER_LEN = 146;
	private static final String _ggfID = "TNL GRID FILE";

	private static final byte flag0_GRID_WRAPS = 0x01; /* Longitude grid wraps */
	private static final byte flag0_GRID_SCALED = 0x02; /* Scale Data by _scalar: result = data / _scalar */
	private static final byte flag0_GRID_CHECK_MISSING = 0x04; /* Check data before interpolation */
	private static final byte flag0_GRID_CHECK_NORTH_POLE = 0x08; /* Grid touches North pole - not used at present */
	private static final byte flag0_GRID_CHECK_SOUTH_POLE = 0x10; /* Grid touches South pole - not used at present */
	private static final byte flag0_GRID_XY = 0x20; /* Coordinate type: 0 = lat/long, 1 = meters/kilometers */
	private static final byte flag0_GRID_REVERSE_AXES = 0x40; /* Reverse x and y axes */
	private static final byte flag0_GRID_WGS84_BASED = (byte) 0x80; /* Outputs are GRS WGS84 ellipsoidal heights */
	private static final byte flag2_GRID_NO_INTERP = 0x01; /* No interpolation - pick closet grid point */
	private static final byte flag2_GRID_BILINEAR = 0x02; /* Bilinear interpolation */
	private static final byte flag2_GRID_SPLINE = 0x04; /* Cubic spline interpolation */
	private static final byte flag2_GRID_BIQUADRATIC = 0x08; /* Biquadratic spline interpolation */
	private static final byte flag2_GRID_QUADRATIC = 0x10; /* Quadratic interpolation - not used at present */
	private static final byte flag3_GRID_BYTE = 0x01; /* Grid data is bytes */
	private static final byte flag3_GRID_SHORT = 0x02; /* Grid data is shorts */
	private static final byte flag3_GRID_LONG = 0x04; /* Grid data is longs */
	private static final byte flag3_GRID_FLOAT = 0x08; /* Grid data is floats */
	private static final byte flag3_GRID_DOUBLE = 0x10; /* Grid data is doubles */
	private static final byte flag3_GRID_LONG_DOUBLE = 0x20; /* Grid data is long doubles */
	private static final byte flag45_GRID_ASCENDING = 0x01; /* Set if axis incrementing positively */
	private static final byte flag45_GRID_DESCENDING = 0x02; /* Set if axis decrementing */

	private boolean valid;
	public boolean isValid() {
		return valid;
	}

	/**
	 * Close failures are logged and swallowed, so cleanup never replaces the original exception.
	 */
	private void safeClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				LogUtils.e("Failed to close: " + ioe.getMessage(), ioe);
			}
		}
	}

	private void loadHeader(String fileName) {
		this.valid = false;
		if (TextUtils.isEmpty(fileName)) {
			throw new RuntimeException("File name is empty");
		}

		InputStream inputStream = null;
		try {
			_fileName = fileName;
			inputStream = getInputStream();
			long length = getLength();

			// The geoid file is little endian!
			if (length < GRID_HEADER_LEN) {
				throw new RuntimeException("File is too short, can't read header: " + length);
			}

			byte[] buffer = new byte[256];
			String trimblemarkStr;
			LittleEndianDataInputStream dis = null;

			try {
				dis = new LittleEndianDataInputStream(inputStream);

				// First Data Element is the Record Length, this is the same as
				// the GRID_HEADER_LEN
				dis.readShort();

				// Second Data element is the 14 bytes file identification,
				// i.e. "TNL GRID FILE"
				if (dis.read(buffer, 0, GRID_ID_LEN) != GRID_ID_LEN) {
					throw new RuntimeException("Failed to read grid id");
				}
				trimblemarkStr = new String(buffer, 0, GRID_ID_LEN, "US-ASCII");
				// The 14-byte id is cut at its first NUL. If no NUL is present, indexOf returns -1
				// and substring throws, which the outer catch turns into an invalid handler.
				trimblemarkStr = trimblemarkStr.substring(0, trimblemarkStr.indexOf((char) 0));
				LogUtils.i("Welvavex Mark String: " + trimblemarkStr);
				if (!_ggfID.equals(trimblemarkStr)) {
					throw new RuntimeException("Didn't file Welvavex Mark String, expected: " + _ggfID + " found " + trimblemarkStr);
				}

				if (dis.read(buffer, 0, GRID_NAME_LEN) != GRID_NAME_LEN) {
					throw new RuntimeException("Failed to read grid name");
				}
				name = new String(buffer, 0, GRID_NAME_LEN, "US-ASCII");
				// The name is cut only when the NUL is not the first byte. trim then strips the
				// remaining NULs and spaces, because both are at or below U+0020.
				if (name.indexOf(0) > 0) {
					name = name.substring(0, name.indexOf((char) 0));
				}
				name = name.trim();

				// The bounds are either LatLon if _isLatLong, else they are
				// XY (meters / kilometers)
				yMin = dis.readDouble();
				yMax = dis.readDouble();
				xMin = dis.readDouble();
				xMax = dis.readDouble();

				_yDelta = dis.readDouble();
				_xDelta = dis.readDouble();
				_yItems = dis.readInt();
				_xItems = dis.readInt();
				// Two header doubles are consumed only to keep the stream aligned with the fields
				// that follow.
				dis.readDouble();
				dis.readDouble();
				_missingValue = dis.readDouble();
				_scalar = (float) dis.readDouble();

				// Find the interpolation method
				_interpolationGridSize = dis.readShort();
				byte flag0 = dis.readByte();
				_scale = (flag0 & flag0_GRID_SCALED) == flag0_GRID_SCALED;
				byte flag1 = dis.readByte();
				byte flag2 = dis.readByte();
				// Biquadratic is tested last, so it wins when both the spline and biquadratic bits
				// are set. Bilinear always uses a 2x2 window, whatever size the file gives.
				_interpolationType = InterpolationType.Bilinear; // Default value
				if ((flag2 & flag2_GRID_SPLINE) == flag2_GRID_SPLINE)
					_interpolationType = InterpolationType.Spline;
				if ((flag2 & flag2_GRID_BIQUADRATIC) == flag2_GRID_BIQUADRATIC)
					_interpolationType = InterpolationType.Biquadratic;
				if (_interpolationType == InterpolationType.Bilinear)
					_interpolationGridSize = 2;

				// Read data type
				byte flag3 = dis.readByte();

				byte flag4 = dis.readByte();

				// Without reversed axes, flag4 describes the y direction and flag5 the x
				// direction.
				boolean ascending = (flag4 & flag45_GRID_ASCENDING) == flag45_GRID_ASCENDING;

				// Actually X or Y Direction flag
				if (_reverseAxes)
					_xDirectionAscending = ascending;
				else
					_yDirectionAscending = ascending;

				byte flag5 = dis.readByte();

				ascending = (flag5 & flag45_GRID_ASCENDING) == flag45_GRID_ASCENDING;

				// Actually Y of X Direction Flag
				if (_reverseAxes)
					_yDirectionAscending = ascending;
				else
					_xDirectionAscending = ascending;

				// Log File attributes
				LogUtils.i(String.format("%1$s, %2$s, %3$.2f, %4$.2f, %5$.2f, %6$.2f, 0x%7$x, 0x%8$x, 0x%9$x, 0x%10$x, 0x%11$x, 0x%12$x",
						fileName, name, xMin, yMin, xMax, yMax, flag0, flag1, flag2, flag3, flag4, flag5));


				// Each cell is counted as 4 bytes, matching the float-only support below. For
				// example, 10 x 20 cells need at least 146 + 800 = 946 bytes.
				int expectedSize = GRID_HEADER_LEN + (_xItems * _yItems * 4);
				if (length < expectedSize) {
					throw new RuntimeException("File too short, should be at least: " + expectedSize);
				}

				if ((flag3 & flag3_GRID_FLOAT) != flag3_GRID_FLOAT) {
					LogUtils.e("unsupported data type");
					// The finally blocks still close both streams, and valid stays false.
					return;
				}

				// Header accepted, allocate the interpolation buffers
				this.valid = true;
				// The buffers exist only once the header is accepted. interpolate must not be
				// called while isValid is false, because _subGrid would still be null.
				_subGrid = new float[_subGridSize][_subGridSize];
				_splineQ = new double[_interpolationGridSize];
				_splineR = new double[_interpolationGridSize];
			} finally {
				safeClose(dis);
			}
		} catch (Exception ex) {
			LogUtils.e("Failed to initialize geoid grid handler: " + ex.getMessage(), ex);
			this.valid = false;
		} finally {
			safeClose(inputStream);
		}
	}

	/**
	 * This repeats interpolate's snapping and longitude wrapping, so both must change together or
	 * they will disagree on which points are inside.
	 */
	protected boolean canInterpolate(double x, double y) {
		if (Math.abs(x - xMin) < 10e-11) {
			x = xMin;
		}
		if (Math.abs(x - xMax) < 10e-11) {
			x = xMax;
		}
		if (Math.abs(y - yMin) < 10e-11) {
			y = yMin;
		}
		if (Math.abs(y - yMax) < 10e-11) {
			y = yMax;
		}

		if (_isLatLong) {
			// For a 0..360 grid, a longitude of -10 becomes 350 before the range test.
			if ((xMax > 180) && (x < 0)) {
				x = x + 360;
			}
			if (x < xMin) {
				x = x + 360;
			}
			if (x > xMax) {
				x = x - 360;
			}
		}

		return !((x < xMin) || (x > xMax) || (y < yMin) || (y > yMax));
	}

	/**
	 * Get the separation in meters between the ellipsoid(WGS84) and
	 * msl, at a given latitude and longitude.
	 *
	 * @param x Longitude of interest in degrees.
	 * @param y Latitude of interest in degrees.
	 * @return The interpolated separation in meters.
	 */
	protected double interpolate(double x, double y) {
		// Prevent errors caused by small rounding errors affecting
		// whether we are just on a border or just outside.
		if (Math.abs(x - xMin) < 10e-11) {
			x = xMin;
		}
		if (Math.abs(x - xMax) < 10e-11) {
			x = xMax;
		}
		if (Math.abs(y - yMin) < 10e-11) {
			y = yMin;
		}
		if (Math.abs(y - yMax) < 10e-11) {
			y = yMax;
		}

		if (_isLatLong) {
			// Wrap the longitude into the grid range
			if ((xMax > 180) && (x < 0)) {
				x = x + 360;
			}
			if (x < xMin) {
				x = x + 360;
			}
			if (x > xMax) {
				x = x - 360;
			}
		}

		if ((x < xMin) || (x > xMax) || (y < yMin) || (y > yMax)) {
			throw new RuntimeException("Interpolation requested for a point outside geoid range");
		}

		// This is a fractional node index. With xMin -180 and a delta of 0.25, x = -179.6 gives
		// 1.6.
		double InterpGridX = (x - xMin) / _xDelta;
		double InterpGridY = (y - yMin) / _yDelta;

		// Find the area of the grid over which to interpolate
		// Work out the geoids grid indices
		int InterpGridXMin;
		int InterpGridXMax;
		int InterpGridYMin;
		int InterpGridYMax;
		int HalfInterpGridSize = _interpolationGridSize >> 1;
		// An odd window is centred on the nearest node, and an even window straddles the point. At
		// 1.6, size 3 gives nodes 1..3, size 2 gives 1..2, and size 4 gives 0..3.
		if (_interpolationGridSize % 2 == 1) {
			InterpGridXMin = (int) Math.round(InterpGridX) - HalfInterpGridSize;
			InterpGridXMax = (int) Math.round(InterpGridX) + HalfInterpGridSize;
			InterpGridYMin = (int) Math.round(InterpGridY) - HalfInterpGridSize;
			InterpGridYMax = (int) Math.round(InterpGridY) + HalfInterpGridSize;
		} else {
			InterpGridXMin = (int) (InterpGridX) - HalfInterpGridSize + 1;
			InterpGridXMax = (int) (InterpGridX) + HalfInterpGridSize;
			InterpGridYMin = (int) (InterpGridY) - HalfInterpGridSize + 1;
			InterpGridYMax = (int) (InterpGridY) + HalfInterpGridSize;
		}

		// Check for falling off the edge of the grid
		if (InterpGridXMin < 0) {
			InterpGridXMin = 0;
			InterpGridXMax = _interpolationGridSize - 1;
		}
		if (InterpGridXMax > _xItems - 1) {
			InterpGridXMax = _xItems - 1;
			InterpGridXMin = _xItems - _interpolationGridSize;
		}
		if (InterpGridYMin < 0) {
			InterpGridYMin = 0;
			InterpGridYMax = _interpolationGridSize - 1;
		}
		if (InterpGridYMax > _yItems - 1) {
			InterpGridYMax = _yItems - 1;
			InterpGridYMin = _yItems - _interpolationGridSize;
		}

		// The sub grid and the spline buffers are shared state. Reloading and interpolating must
		// happen under one lock so another thread cannot move the sub grid mid-calculation.
		synchronized (lockObject) {
			// Now populate the sub grid required for interpolation
			if ((InterpGridXMin < _subGridXMin) ||
					(InterpGridXMax > _subGridXMax) ||
					(InterpGridYMin < _subGridYMin) ||
					(InterpGridYMax > _subGridYMax)) {
				moveSubGrid(InterpGridX, InterpGridY);
			}

			// Interpolate
			switch (_interpolationType) {
				case Bilinear:
					return bilinearInterpolation(InterpGridX, InterpGridY);
				case Spline:
					return splineInterpolation(InterpGridX, InterpGridY, InterpGridXMin, InterpGridYMin);
				case Biquadratic:
					return biquadraticInterpolation(InterpGridX, InterpGridY, InterpGridXMin, InterpGridYMin);
				default:
					throw new RuntimeException("Unknown geoid interpolation method: " + _interpolationType);
			}
		}
	}

	protected InputStream getInputStream() throws IOException {
		return new FileInputStream(_fileName);
	}

	protected long getLength() throws FileNotFoundException {
		return (new File(_fileName).length());
	}

	private void moveSubGrid(double TX, double TY) {
		InputStream fileStr = null;
		LittleEndianDataInputStream dis = null;
		try {
			fileStr = getInputStream();
			dis = new LittleEndianDataInputStream(fileStr);
			dis.mark(Integer.MAX_VALUE);

			// Calculate sub grid area required
			int halfSubGridSize = _subGridSize / 2;

			// The sub grid is placed around the point the same way as the window, but it is 5
			// nodes wide. TX = 7.3 gives columns 5..9.
			if (_subGridSize % 2 == 1) {
				_subGridXMin = (int) Math.round(TX) - halfSubGridSize;
				_subGridXMax = (int) Math.round(TX) + halfSubGridSize;
				_subGridYMin = (int) Math.round(TY) - halfSubGridSize;
				_subGridYMax = (int) Math.round(TY) + halfSubGridSize;
			} else {
				_subGridXMin = (int) (TX) - halfSubGridSize + 1;
				_subGridXMax = (int) (TX) + halfSubGridSize;
				_subGridYMin = (int) (TY) - halfSubGridSize + 1;
				_subGridYMax = (int) (TY) + halfSubGridSize;
			}

			// Check for falling off the edge of the grid
			if (_subGridXMin < 0) {
				_subGridXMin = 0;
				_subGridXMax = _subGridSize - 1;
			}
			if (_subGridXMax > _xItems - 1) {
				_subGridXMax = _xItems - 1;
				_subGridXMin = _xItems - _subGridSize;
			}
			if (_subGridYMin < 0) {
				_subGridYMin = 0;
				_subGridYMax = _subGridSize - 1;
			}
			if (_subGridYMax > _yItems - 1) {
				_subGridYMax = _yItems - 1;
				_subGridYMin = _yItems - _subGridSize;
			}

			// Move the file pointer to the start of the data required
			long startOfData = 0;
			if (_reverseAxes) {
				if (_yDirectionAscending) {
					if (_xDirectionAscending)
						startOfData = (_subGridXMin * _yItems + _subGridYMin) * _dataSize;
					else
						startOfData = ((_xItems - _subGridXMax - 1) * _yItems + _subGridYMin) * _dataSize;
				} else {
					if (_xDirectionAscending)
						startOfData = (_subGridXMin * _xItems + (_yItems - _subGridYMax - 1)) * _dataSize;
					else
						startOfData = ((_xItems - _subGridXMax - 1) * _xItems + (_yItems - _subGridYMax - 1)) * _dataSize;
				}
			} else {
				if (_yDirectionAscending) {
					if (_xDirectionAscending)
						startOfData = (_subGridYMin * _xItems + _subGridXMin) * _dataSize;
					else
						startOfData = (_subGridYMin * _xItems + (_xItems - _subGridXMax - 1)) * _dataSize;
				} else {
					if (_xDirectionAscending)
						startOfData = ((_yItems - _subGridYMax - 1) * _xItems + _subGridXMin) * _dataSize;
					else
						startOfData = ((_yItems - _subGridYMax - 1) * _xItems + (_xItems - _subGridXMax - 1)) * _dataSize;
				}
			}
			startOfData = startOfData + GRID_HEADER_LEN;

			int index;
			// Read sub grid values 
			int Delta;
			// Rows stored in descending order are filled from the last sub grid row backwards, so
			// _subGrid[0] always holds the lowest y.
			if (_reverseAxes) {
				if (_xDirectionAscending) {
					index = 0;
					Delta = 1;
				} else {
					index = _subGridSize - 1;
					Delta = -1;
				}
			} else {
				if (_yDirectionAscending) {
					index = 0;
					Delta = 1;
				} else {
					index = _subGridSize - 1;
					Delta = -1;
				}
			}

			dis.skip(startOfData);
			for (int row = 0; row < _subGridSize; row++) {
				long bytesRead = 0;

				float[] dataBuffer = new float[_subGridSize];
				for (int col = 0; col < _subGridSize; col++) {
					dataBuffer[col] = dis.readFloat();
					bytesRead += 4;
				}

				/*
				* For float there is no need to check for missing values so there's
				* no need to loop through the data again.
				* So assign value from buffer to array here
				*/
				for (int col = 0; col < _subGridSize; col++) {
					float d = dataBuffer[col];

					if (_scale)
						d = d / _scalar;

					if (_reverseAxes) {
						if (!_yDirectionAscending) {
							_subGrid[_subGridSize - col - 1][index] = d;
						} else {
							_subGrid[col][row] = d;
						}
					} else {
						if (!_xDirectionAscending) {
							_subGrid[index][_subGridSize - col - 1] = d;
						} else {
							_subGrid[index][col] = d;
						}
					}
				}
				index += Delta;

				// Skip the bytes over this row to get to the next one
				// for all but the last row
				if (row != _subGridSize - 1) {
					long skip;
					if (_reverseAxes)
						skip = _yItems * _dataSize;
					else
						skip = _xItems * _dataSize;

					// This skips the rest of the file row past the cells just read. With 100
					// columns, that is 400 - 20 = 380 bytes.
					skip = skip - bytesRead;  // bytes already read from row
					if (skip > 0 && dis.skip(skip) != skip) {
						throw new RuntimeException("File shorter than expected, unable to skip bytes: " + skip);
					}
				}
			}

		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
			// Read failures propagate out of interpolate as RuntimeException.
			throw new RuntimeException(ex.getMessage(), ex);
		} finally {
			safeClose(fileStr);
			safeClose(dis);
		}
	}

	/**
	 * _subGrid is indexed [y][x], and a and b are positions relative to the sub grid origin.
	 */
	protected double bilinearInterpolation(double InterpGridX, double InterpGridY) {
		double a = InterpGridX - _subGridXMin;
		double b = InterpGridY - _subGridYMin;

		// Bilinear
		int j = (int) Math.floor(a);
		int k = (int) Math.floor(b);

		// If we slip outside the subgrid, get us in
		if (j < 0) {
			j = 0;
		} else if (j == _subGridSize - 1) {
			j--;
		}

		if (k < 0) {
			k = 0;
		} else if (k == _subGridSize - 1) {
			k--;
		}

		double t = a - j;
		double u = b - k;

		double value = (((1. - t) * (1. - u) * (_subGrid[k][j])) +
				(t * (1. - u) * _subGrid[k][j + 1]) +
				(t * u * _subGrid[k + 1][j + 1]) +
				((1. - t) * u * _subGrid[k + 1][j]));

		return value;
	}

	//--------------------------------------------------------------------------
	// FUNCTION
	//    GridSplineInterpolation
	//
	// DESCRIPTION
	//    Perform cubic spline interpolation on a grid of data.
	//--------------------------------------------------------------------------
	double splineInterpolation(double InterpGridX, double InterpGridY, int InterpGridXMin, int InterpGridYMin) {
		// The position is made 1-based because splineInterpolation1D maps pY[0] to X = 1. A window
		// starting at 1 with X = 1.6 gives DX = 1.6, which falls between pY[0] and pY[1].
		double DY = InterpGridY - InterpGridYMin + 1.;
		double DX = InterpGridX - InterpGridXMin + 1.;
		int YOffset = InterpGridYMin - _subGridYMin;
		int XOffset = InterpGridXMin - _subGridXMin;

		// Spline interpolation of the rows
		double[] xBuffer = new double[_interpolationGridSize];
		for (int Y = 0; Y < _interpolationGridSize; Y++) {
			double[] pY = new double[_interpolationGridSize];
			for (int ix = 0; ix < _interpolationGridSize; ix++)
				pY[ix] = _subGrid[Y + YOffset][XOffset + ix];

			// Compute second derivatives
			gridSplineInit(pY);

			xBuffer[Y] = splineInterpolation1D(pY, DX);
		}

		// Spline interpolation of the row results
		gridSplineInit(xBuffer);

		return splineInterpolation1D(xBuffer, DY);
	}

	/**
	 * This builds a natural spline, with second derivatives forced to zero at both ends. It leaves
	 * one per-node term in _splineR for splineInterpolation1D to use.
	 */
	void gridSplineInit(double[] pY) {

		_splineQ[0] = 0.0;
		_splineR[0] = 0.0;
		for (int i = 1; i < _interpolationGridSize - 1; i++) {
			double p = _splineQ[i - 1] / 2.0 + 2.0;
			_splineQ[i] = -0.5 / p;
			_splineR[i] = (3.0 * (pY[i + 1] - 2.0 * pY[i] + pY[i - 1])
					- _splineR[i - 1] / 2.0) / p;
		}

		_splineR[_interpolationGridSize - 1] = 0.0;
		for (int i = _interpolationGridSize - 2; i > 0; i--) {
			_splineR[i] = _splineQ[i] * _splineR[i + 1] + _splineR[i];
		}
	}

	/*****************************************************************************/
	/* Return the cubic spline interpolation value of X in the array pY,
	 * assuming index 1 has the value 0 and is delta units apart.
	 */
	double splineInterpolation1D(double[] pY, double X) {

		// Positions outside 1.._interpolationGridSize are extrapolated linearly from the end
		// segments.
		if (X < 1.0) {
			return pY[0] + (X - 1.0) * (pY[1] - pY[0] - _splineR[1] / 6.0);
		}
		if (X >= _interpolationGridSize) {
			return pY[(_interpolationGridSize - 1)] +
					(X - _interpolationGridSize) *
							(pY[(_interpolationGridSize - 1)] -
									pY[(_interpolationGridSize - 2)] +
									_splineR[(_interpolationGridSize - 2)] / 6.0);
		}
		short j = (short) Math.floor(X);

		double x = X - j;

		return pY[(j - 1)] + x *
				(pY[j] - pY[(j - 1)] -
						_splineR[(j - 1)] / 3.0 - _splineR[j] / 6.0 +
						x *
								(_splineR[(j - 1)] / 2.0 + x *
										(_splineR[j] - _splineR[(j - 1)]) / 6.0));
	}

	//--------------------------------------------------------------------------
	// FUNCTION
	//    GridBiquadratic
	//
	// DESCRIPTION
	//    Perform biquadratic interpolation on a grid of data.
	//--------------------------------------------------------------------------
	double biquadraticInterpolation(double InterpGridX, double InterpGridY, int InterpGridXMin, int InterpGridYMin) {
		// Unlike the spline path, DX and DY here are 0-based offsets from the window's first node.
		double DX = InterpGridX - InterpGridXMin;
		double DY = InterpGridY - InterpGridYMin;
		int YOffset = InterpGridYMin - _subGridYMin;
		int XOffset = InterpGridXMin - _subGridXMin;

		double[] xBuffer = new double[_interpolationGridSize];
		for (int Y = 0; Y < _interpolationGridSize; Y++) {
			double[] pY = new double[_interpolationGridSize];
			for (int ix = 0; ix < _interpolationGridSize; ix++)
				pY[ix] = _subGrid[Y + YOffset][XOffset + ix];

			// Compute the interpolations at the data points
			xBuffer[Y] = gridBiquadraticInterp(pY, DX);
		}

		return gridBiquadraticInterp(xBuffer, DY);
	}

	//--------------------------------------------------------------------------
	// FUNCTION
	//    gridBiquadraticInterp
	//
	// DESCRIPTION
	//    Perform biquadratic interpolation on the array Row, assuming it has a
	//    grid size of _interpolationGridSize and a unit grid step.  Return the
	//    interpolation at the point X between the grid points.
	//--------------------------------------------------------------------------
	double gridBiquadraticInterp(double[] Row, double X) {

		// Only the first three entries are used, so Row must hold at least three values. With Row
		// = 1, 3, 7 and X = 0.5: df0 = 2, d2f0 = 2, and the result is 1 + 1 - 0.25 = 1.75.
		double df0 = Row[1] - Row[0];
		double df1 = Row[2] - Row[1];
		double d2f0 = df1 - df0;

		return Row[0] + X * df0 + 0.5 * X * (X - 1.0) * d2f0;
	}
}
