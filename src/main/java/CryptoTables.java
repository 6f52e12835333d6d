/*
 * Holds shared static data: a BigInteger parsed from a decimal literal, a twelve-element int
 * array, and three string arrays left null here.
 */
import java.math.BigInteger;

final class CryptoTables {
   static BigInteger bigModulus = new BigInteger("7162900525229798032761816791230527296329313291232324290237849263501208207972894053929065636522363163621000728841182238772712427862772219676577293600221789");
   static String[] stringTableB;
   static String[] itemDescriptions;
   static int[] intTable = new int[12];
   static String[] stringTableE;
}
