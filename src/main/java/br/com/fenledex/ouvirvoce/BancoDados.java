/*
 * Opens the local SQLite file ouvirvoce.db, which holds one table, ocorrencias, with address,
 * coordinates, status, protocol and spare columns. SQLiteOpenHelper calls onCreate the first time
 * the file is opened and onUpgrade when VrsBanco is higher than the stored version.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public
class BancoDados extends SQLiteOpenHelper
{
   /**
    * Raising this value makes the next open run onUpgrade, which drops and recreates the table and
    * so deletes every stored row.
    */
   private static final int VrsBanco = 1; //Versão do banco

   //Construtor
   public
   BancoDados( Context context )
   {
      super( context, "ouvirvoce.db", null, VrsBanco );
   }

   @Override
   public
   void onCreate( SQLiteDatabase db )
   {
      // IF NOT EXISTS lets onUpgrade reuse this method right after its DROP. ID is an INTEGER
      // PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
      db.execSQL( "CREATE TABLE IF NOT EXISTS ocorrencias (" +
                              "ID INTEGER PRIMARY KEY, "        +
                              "Protocolo TEXT, "                +
                              "Reclamante TEXT, "               +
                              "Cidade TEXT, "                   +
                              "Bairro TEXT, "                   +
                              "Rua TEXT, "                      +
                              "Numero INTEGER, "                +
                              "Referencia TEXT, "               +
                              "Lat TEXT, "                      +
                              "Lon TEXT, "                      +
                              "Data TEXT, "                     +
                              "Hora_Inicial TEXT, "             +
                              "Posicao TEXT, "                  +
                              "Data_Posicao TEXT, "             +
                              "Motivo TEXT, "                   +
                              "Departamento TEXT, "             +
                              "Extra1 INTEGER, "                +
                              "Extra2 TEXT, "                   +
                              "Extra3 TEXT, "                   +
                              "Extra4 TEXT, "                   +
                              "Extra5 TEXT);" );

   }

   /**
    * Overridden with an empty body because SQLiteOpenHelper's default onDowngrade throws. With
    * this override, opening with a lower VrsBanco than the stored one keeps the existing table and
    * rows.
    */
   @Override
   public
   void onDowngrade( SQLiteDatabase db, int versaoAntiga, int novaVersao )
   {

   }

   @Override
   public
   void onUpgrade( SQLiteDatabase db, int versaoAntiga, int novaVersao )
   {
      db.execSQL( "DROP TABLE IF EXISTS ocorrencias" );
      onCreate( db );
   }
}
