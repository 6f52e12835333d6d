/**
 * Plain holder of per-object counts, offsets and text with no behaviour of its own. The
 * constructor sets its counters to 0, gives offsets and ids ten entries and slots twelve, and
 * starts selected at -1. The static block zeroes integerPosition and allocates a 200-entry
 * nameCache.
 */
final class ObjectDefinition {
	int defaultFlag;
	int bufferOffset;
	int[] offsets;
	int zeroZ;
	int bufferLen;
	int rowCount;
	String label;
	int tagT;
	String textV;
	String textQ;
	int height;
	int widthW;
	int bCount;
	int[] slots;
	int selected;
	int xOffset;
	int cCount;
	int uCount;
	int dCount;
	int baseLevel;
	int gCount;
	int hCount;
	int aCount;
	int defaultO;
	int defaultK;
	int[] ids;
	int yOffset;
	int sizeA;
	int eCount;
	int fCount;
	int posP;
	int count;
	static int integerPosition;
	static int largeBufferCount;
	ObjectDefinition() {
		baseLevel = 0;
		defaultK = 0;
		defaultFlag = 0;
		defaultO = 0;
		bufferOffset = 0;
		offsets = new int[10];
		bufferLen = 0;
		slots = new int[12];
		bCount = 0;
		cCount = 0;
		zeroZ = 0;
		eCount = 0;
		sizeA = 0;
		selected = -1;
		ids = new int[10];
	}
	static String[] keyNames;
	static byte[] cacheBytes;
	static String[] nameCache;
	static {
		integerPosition = 0;
		nameCache = new String[200];
	}
}
